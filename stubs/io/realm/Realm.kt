/*
 * Stand-in for Realm (io.realm): the served library runs only on its native engine, which cannot load
 * under Robolectric. A small working object store with only the members the app calls: every instance
 * sees the same objects, and each transaction, once run, is written as JSON lines to default.realm in
 * the app's files folder, which Realm.init reads back at the next start.
 */
package io.realm

import android.content.Context
import com.google.gson.Gson
import io.realm.annotations.PrimaryKey
import java.io.File

class Realm private constructor() {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(clazz, objects.filterIsInstance(clazz))

    fun executeTransaction(transaction: Transaction) {
        transaction.execute(this)
        file?.writeText(objects.joinToString("") { "${it.javaClass.name}\t${gson.toJson(it)}\n" })
    }

    /** An instance holds nothing of its own (the objects are shared and saved at each transaction). */
    fun close() {}

    /**
     * Unlike Realm, which throws outside a write transaction, this stub adds the object at any
     * time; only executeTransaction saves it.
     */
    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E =
        clazz.getDeclaredConstructor().newInstance().also { made ->
            clazz.declaredFields.first { it.isAnnotationPresent(PrimaryKey::class.java) }
                .apply { isAccessible = true }.set(made, primaryKeyValue)
            objects += made
        }

    companion object {
        internal val objects = mutableListOf<RealmObject>()
        private val gson = Gson()
        private var file: File? = null

        @JvmStatic fun init(context: Context) {
            file = File(context.filesDir, "default.realm")
            objects.clear()
            file?.takeIf { it.exists() }?.forEachLine { line ->
                val (name, json) = line.split('\t', limit = 2)
                objects += gson.fromJson(json, Class.forName(name)) as RealmObject
            }
        }

        /** There is one store and one format, so a configuration has nothing to choose. */
        @JvmStatic fun setDefaultConfiguration(configuration: RealmConfiguration) {}

        @JvmStatic fun getDefaultInstance() = Realm()
    }
}

class RealmConfiguration private constructor() {
    class Builder {
        fun deleteRealmIfMigrationNeeded() = this
        fun allowWritesOnUiThread(allow: Boolean) = this
        fun build() = RealmConfiguration()
    }
}

abstract class RealmObject

class RealmQuery<E : RealmObject>(private val clazz: Class<E>, private val found: List<E>) {
    fun equalTo(fieldName: String, value: String?) = field(fieldName).let { f -> RealmQuery(clazz, found.filter { f.get(it) == value }) }
    fun findFirst(): E? = found.firstOrNull()
    fun findAll() = RealmResults(found)
    fun max(fieldName: String): Number? = field(fieldName).let { f -> found.map { f.get(it) as Number }.maxByOrNull { it.toDouble() } }
    private fun field(name: String) = clazz.getDeclaredField(name).apply { isAccessible = true }
}

class RealmResults<E : RealmObject>(found: List<E>) : List<E> by found {
    fun deleteAllFromRealm() {
        Realm.objects.removeAll(this)
    }
}
