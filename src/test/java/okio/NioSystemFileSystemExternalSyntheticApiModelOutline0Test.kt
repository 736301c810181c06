/*
 * Checks that Helper's exception factories keep the file, otherFile, reason order and that its get
 * returns a ClassValue's value computed once per class.
 */
package okio

import java.nio.file.NoSuchFileException
import okio.NioSystemFileSystemExternalSyntheticApiModelOutline0 as Helper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NioSystemFileSystemExternalSyntheticApiModelOutline0Test {
    @Test
    fun exceptionsKeepFileOtherFileReasonOrder() {
        val missing = Helper.newNoSuchFileException("a", "b", "why")
        assertTrue(missing is NoSuchFileException)
        for (e in listOf(Helper.newFileSystemException("a", "b", "why"), missing)) {
            assertEquals(listOf("a", "b", "why"), listOf(e.file, e.otherFile, e.reason))
        }
    }

    @Test
    fun getReturnsClassValueComputedOncePerClass() {
        var computed = 0
        val cache = object : ClassValue<String>() {
            override fun computeValue(type: Class<*>) = type.simpleName + ++computed
        }
        val seen = listOf(String::class.java, String::class.java, Int::class.java).map { Helper.get(cache, it) }
        // Int::class.java is the primitive int, so its simpleName is int; the repeated String
        // lookup giving String1 shows that no second computation ran.
        assertEquals(listOf("String1", "String1", "int2"), seen)
    }
}
