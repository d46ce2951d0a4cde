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
        val indexed = IndexingIterable { listOf("a", "b").iterator() }
        assertEquals(listOf(IndexedValue(0, "a"), IndexedValue(1, "b")), indexed.toList())
        assertEquals(listOf(IndexedValue(0, "a"), IndexedValue(1, "b")), indexed.toList())
        assertEquals("IndexedValue(index=1, value=b)", IndexedValue(1, "b").toString())
    }

    @Test
    fun getOrImplicitDefaultTellsAStoredNullFromAMissingKey() {
        val map = mapOf("k" to null, "v" to 1)
        assertNull(map.getOrImplicitDefault("k"))
        assertEquals(1, map.getOrImplicitDefault("v"))
        assertEquals("Key x is missing in the map.", runCatching { map.getOrImplicitDefault("x") }.exceptionOrNull()!!.message)

        val withDefault = object : MapWithDefault<String, Int>, Map<String, Int> by emptyMap() {
            override fun getOrImplicitDefault(key: String) = key.length
        }
        assertEquals(3, withDefault.getOrImplicitDefault("abc"))
    }

    @Test
    fun setsBySize() {
        assertEquals(hashSetOf(1), setOf(1))
        assertSame(emptySet<Int>(), hashSetOf<Int>().optimizeReadOnlySet())
        val one = hashSetOf(1)
        assertNotSame(one, one.optimizeReadOnlySet())
        assertEquals(one, one.optimizeReadOnlySet())
        val two = hashSetOf(1, 2)
        assertSame(two, two.optimizeReadOnlySet())
        assertEquals(hashSetOf(1, 2), setOf(1, 2, 1))
    }

    @Test
    fun unionKeepsEachElementAtItsFirstPosition() {
        assertEquals(listOf(3, 1, 2), linkedSetOf(3, 1).plus(listOf(2, 1)).toList())
        assertEquals(listOf(3, 1, 2), linkedSetOf(3, 1).plus(Iterable { listOf(1, 2, 3).iterator() }).toList())
    }

    @Test
    fun baseCollectionsTakeTheirSizeFromComputeSizeAndRemovalsReachRemoveAtIndex() {
        val collection = object : AbstractMutableCollection<Int>() {
            override fun computeSize() = 2
            override fun iterator() = mutableListOf(1, 2).iterator()
        }
        assertEquals(2, collection.size)
        val set = object : AbstractMutableSet<Int>() {
            override fun computeSize() = 1
            override fun iterator() = mutableListOf(7).iterator()
        }
        assertEquals(hashSetOf(7), set)

        val removed = mutableListOf<Int>()
        val items = mutableListOf(1, 2, 3)
        val list = object : AbstractMutableList<Int>() {
            override fun computeSize() = items.size
            override fun get(index: Int) = items[index]
            override fun removeAtIndex(index: Int) = items.removeAt(index).also { removed.add(it) }
        }
        assertEquals(2, list.removeAt(1))
        list.iterator().apply { next(); remove() }
        assertEquals(listOf(3), list)
        list.clear()
        assertEquals(listOf(2, 1, 3), removed)
        assertTrue(list.isEmpty())
    }
}
