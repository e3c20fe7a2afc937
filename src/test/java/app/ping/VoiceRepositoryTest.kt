/*
 * Checks the voice-note send path against the local backend: a saved draft is sent once, the
 * recipient can download its audio, and the local file and saved draft are then cleared. It then
 * restores the file and saves the draft again with an uncertain mark, and requires that a second
 * send returns the existing message row instead of inserting another.
 */
package app.ping

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceRepositoryTest : AppKit() {
    @Test fun aVoiceNoteWhoseAnswerWasLostIsFoundInsteadOfSentAgain() {
        val ctx = app
        val (ali, mona) = listOf("ali", "mona").map { signIn(it) }
        val audio = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)
        val file = VoiceRepository.newFile(ctx, ali.userId).apply { writeBytes(audio) }
        val draft = VoiceRepository.Draft(ali.userId, mona.userId, file, 3, replyTo = null)
        VoiceRepository.save(ctx, draft)

        val row = VoiceRepository.send(ctx, draft, ali)
        val path = row.getString("audio_path")
        assertEquals(3, row.getInt("audio_seconds"))
        assertArrayEquals(audio, PrivateMedia.download("voice", path, mona))
        assertFalse(file.exists())
        assertNull(VoiceRepository.resume(ctx, ali.userId, mona.userId))

        // Crash after the insert but before its answer: the file and the uncertain mark remain.
        file.writeBytes(audio)
        VoiceRepository.save(ctx, draft.copy(uncertain = true))
        assertTrue(VoiceRepository.resume(ctx, ali.userId, mona.userId)!!.uncertain)
        // Even a copy held from before the mark is checked against the server, not resent.
        assertEquals(row.getLong("id"), VoiceRepository.send(ctx, draft, ali).getLong("id"))
        // Exactly one messages row carries this audio path, so the second send inserted nothing.
        assertEquals(1, Supa.list("messages", "select=id&audio_path=eq.$path", mona).length())
        // Resolving the uncertain draft against the server clears the saved draft too.
        assertNull(VoiceRepository.resume(ctx, ali.userId, mona.userId))
    }
}
