// Stand-in for the Car App Library's template model: each class keeps what its builder was given, for the host.
package androidx.car.app.model

interface Template

fun interface OnClickListener { fun onClick() }

enum class CarColor { RED, YELLOW, GREEN, BLUE }

class CarLocation(val latitude: Double, val longitude: Double) {
    companion object { fun create(latitude: Double, longitude: Double) = CarLocation(latitude, longitude) }
}

class PlaceMarker {
    var color: CarColor? = null
    class Builder {
        /**
         * build hands out the builder's own object, so later setter calls still change it, whereas
         * library models are immutable once built.
         */
        val marker = PlaceMarker()
        fun setColor(color: CarColor) = apply { marker.color = color }
        fun build() = marker
    }
}

class Place(val location: CarLocation) {
    var marker: PlaceMarker? = null
    class Builder(location: CarLocation) {
        val place = Place(location)
        fun setMarker(marker: PlaceMarker) = apply { place.marker = marker }
        fun build() = place
    }
}

class Metadata {
    var place: Place? = null
    class Builder {
        val metadata = Metadata()
        fun setPlace(place: Place) = apply { metadata.place = place }
        fun build() = metadata
    }
}

class Row {
    var title: CharSequence? = null
    val texts = mutableListOf<CharSequence>()
    var metadata: Metadata? = null
    var onClickListener: OnClickListener? = null
    class Builder {
        val row = Row()
        fun setTitle(title: CharSequence) = apply { row.title = title }
        fun addText(text: CharSequence) = apply { row.texts += text }
        fun setMetadata(metadata: Metadata) = apply { row.metadata = metadata }
        fun setOnClickListener(listener: OnClickListener) = apply { row.onClickListener = listener }
        fun build() = row
    }
}

class ItemList {
    val items = mutableListOf<Row>()
    var noItemsMessage: CharSequence? = null
    class Builder {
        val list = ItemList()
        fun addItem(item: Row) = apply { list.items += item }
        fun setNoItemsMessage(message: CharSequence) = apply { list.noItemsMessage = message }
        fun build() = list
    }
}

class Action {
    var title: CharSequence? = null
    var onClickListener: OnClickListener? = null
    class Builder {
        val action = Action()
        fun setTitle(title: CharSequence) = apply { action.title = title }
        fun setOnClickListener(listener: OnClickListener) = apply { action.onClickListener = listener }
        fun build() = action
    }
    /**
     * APP_ICON here is a bare Action with no title or listener, while in the library it is the
     * standard app-icon action that the host draws.
     */
    companion object { val APP_ICON = Action() }
}

class ActionStrip {
    val actions = mutableListOf<Action>()
    class Builder {
        val strip = ActionStrip()
        fun addAction(action: Action) = apply { strip.actions += action }
        fun build() = strip
    }
}

class PlaceListMapTemplate : Template {
    var title: CharSequence? = null
    var headerAction: Action? = null
    var isLoading = false
    var itemList: ItemList? = null
    var anchor: Place? = null
    var isCurrentLocationEnabled = false
    var actionStrip: ActionStrip? = null
    class Builder {
        val template = PlaceListMapTemplate()
        fun setTitle(title: CharSequence) = apply { template.title = title }
        fun setHeaderAction(action: Action) = apply { template.headerAction = action }
        fun setLoading(loading: Boolean) = apply { template.isLoading = loading }
        fun setItemList(list: ItemList) = apply { template.itemList = list }
        fun setAnchor(anchor: Place) = apply { template.anchor = anchor }
        fun setCurrentLocationEnabled(enabled: Boolean) = apply { template.isCurrentLocationEnabled = enabled }
        fun setActionStrip(strip: ActionStrip) = apply { template.actionStrip = strip }
        /**
         * build checks nothing here, while the library's builder throws when loading is combined
         * with an item list or when neither is set.
         */
        fun build() = template
    }
}
