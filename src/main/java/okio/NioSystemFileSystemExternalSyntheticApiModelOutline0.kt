/*
 * Static wrappers that build java.nio.file exceptions and read a ClassValue through plain static
 * calls.
 */
package okio

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException

public object NioSystemFileSystemExternalSyntheticApiModelOutline0 {
    @JvmStatic
    public fun newFileSystemException(str: String?, str2: String?, str3: String?): FileSystemException {
        // The arguments are passed in order as file, other file and reason, and any of them may be
        // null.
        return FileSystemException(str, str2, str3)
    }

    @JvmStatic
    public fun newNoSuchFileException(str: String?, str2: String?, str3: String?): NoSuchFileException {
        return NoSuchFileException(str, str2, str3)
    }

    @JvmStatic
    public fun get(cache: ClassValue<*>, key: Class<*>): Any? {
        // ClassValue computes the value for key on its first lookup and caches it.
        return cache.get(key)
    }

    @JvmStatic
    public fun noOp() {
    }
}
