package M1

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CollectionsTest {
    @Test
    fun indexedIterationStartsAtZeroOnEveryPass() {
        val indexed = D_2 { listOf("a", "b").iterator() }
        assertEquals(listOf(C_2(0, "a"), C_2(1, "b")), indexed.toList())
        assertEquals(listOf(C_2(0, "a"), C_2(1, "b")), indexed.toList())
        assertEquals("IndexedValue(index=1, value=b)", C_2(1, "b").toString())
    }

    @Test
    fun aTellsAStoredNullFromAMissingKey() {
        val map = mapOf("k" to null, "v" to 1)
        assertNull(map.a("k"))
        assertEquals(1, map.a("v"))
        assertEquals("Key x is missing in the map.", runCatching { map.a("x") }.exceptionOrNull()!!.message)

        val withDefault = object : G_2<String, Int>, Map<String, Int> by emptyMap() {
            override fun j(key: String) = key.length
        }
        assertEquals(3, withDefault.a("abc"))
    }

    @Test
    fun setsBySize() {
        assertEquals(setOf(1), a(1))
        assertEquals(emptySet<Int>(), b<Int>())
        assertEquals(b<Int>(), emptySet<Int>())
        assertEquals(0, b<Int>().hashCode())
        assertSame(b<Int>(), emptySet<Int>().c())
        val one = setOf(1)
        assertNotSame(one, one.c())
        assertEquals(one, one.c())
        val two = setOf(1, 2)
        assertSame(two, two.c())
        assertEquals(setOf(1, 2), d(1, 2, 1))
    }

    @Test
    fun unionKeepsEachElementAtItsFirstPosition() {
        assertEquals(listOf(3, 1, 2), setOf(3, 1).e(listOf(2, 1)).toList())
        assertEquals(listOf(3, 1, 2), setOf(3, 1).e(Iterable { listOf(1, 2, 3).iterator() }).toList())
    }

    @Test
    fun baseCollectionsTakeTheirSizeFromJAndRemovalsReachL() {
        val collection = object : c_2<Int>() {
            override fun j() = 2
            override fun iterator() = mutableListOf(1, 2).iterator()
        }
        assertEquals(2, collection.size)
        val set = object : e_2<Int>() {
            override fun j() = 1
            override fun iterator() = mutableListOf(7).iterator()
        }
        assertEquals(setOf(7), set)

        val removed = mutableListOf<Int>()
        val items = mutableListOf(1, 2, 3)
        val list = object : d_2<Int>() {
            override fun j() = items.size
            override fun get(index: Int) = items[index]
            override fun l(index: Int) = items.removeAt(index).also { removed.add(it) }
        }
        assertEquals(2, list.removeAt(1))
        list.iterator().apply { next(); remove() }
        assertEquals(listOf(3), list)
        list.clear()
        assertEquals(listOf(2, 1, 3), removed)
        assertTrue(list.isEmpty())
    }
}
