/*
 * Realm record keyed by a unique id, carrying one hash string.
 */
package mods.nature.earth0

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Favorites (
    @PrimaryKey var id: Long = 0,
    var hash: String = ""
) : RealmObject() {

}
