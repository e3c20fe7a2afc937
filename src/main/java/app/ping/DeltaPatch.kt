/*
 * Rebuilds a target file from a base file and a gzip-compressed patch made of copy and insert
 * commands. apply checks a header of magic value, expected size and command count, then streams
 * each command's bytes through one 64 KiB buffer into the target. The cancelled callback is polled
 * before each command and each chunk, and any exception deletes the partial target and is
 * rethrown.
 */
package app.ping

import java.io.DataInputStream
import java.io.File
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.util.zip.GZIPInputStream

object DeltaPatch {
    private const val MAGIC = 0x50444731
    private const val CHUNK = 64 * 1024
    private const val MAX = 25L * 1024L * 1024L

    fun apply(base: File, patch: File, target: File, expectedSize: Long, cancelled: () -> Boolean = { false }) {
        // Only sizes from 1 byte to 25 MiB (26,214,400 bytes) are accepted; anything else throws
        // before any file is opened.
        require(expectedSize in 1..MAX)
        try {
            RandomAccessFile(base, "r").use { oldFile ->
                patch.inputStream().use { raw -> DataInputStream(GZIPInputStream(raw)).use { stream ->
                    require(stream.readInt() == MAGIC)
                    require(stream.readLong() == expectedSize)
                    val commands = stream.readInt()
                    require(commands in 1..200_000)
                    var targetSize = 0L
                    val buffer = ByteArray(CHUNK)
                    target.outputStream().buffered().use { output ->
                        repeat(commands) {
                            if (cancelled()) throw InterruptedIOException()
                            // Type 0 copies a range of the base file, type 1 inserts bytes carried in the patch.
                            val type = stream.readUnsignedByte()
                            val offset = if (type == 0) stream.readLong() else 0L
                            val length = stream.readInt()
                            // This keeps the output within the declared size: with 1000 bytes
                            // written and 1200 expected, a 500-byte command is refused.
                            require(type in 0..1 && length > 0 && targetSize + length <= expectedSize)
                            if (type == 0) {
                                // The copied range must lie inside the base file, so offset 90
                                // with length 20 on a 100-byte base fails.
                                require(offset >= 0 && offset + length <= oldFile.length())
                                oldFile.seek(offset)
                            }
                            var remaining = length
                            while (remaining > 0) {
                                if (cancelled()) throw InterruptedIOException()
                                val read = minOf(remaining, CHUNK)
                                if (type == 0) oldFile.readFully(buffer, 0, read) else stream.readFully(buffer, 0, read)
                                output.write(buffer, 0, read)
                                remaining -= read
                            }
                            targetSize += length
                        }
                        // The commands must fill exactly expectedSize, and no bytes may follow the
                        // last command.
                        require(targetSize == expectedSize)
                        require(stream.read() == -1)
                    }
                } }
            }
        } catch (e: Exception) {
            target.delete()
            throw e
        }
    }
}
