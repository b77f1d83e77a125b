/*
 * Builds a TensorFlow Lite Interpreter from the encrypted asset FaceAISDK.bin. The key and IV
 * strings come from FaceAIModelInterface.releaseAIModel and are encoded as UTF-8. An AES/GCM
 * decryption with a 128-bit tag then runs, and doFinal throws if the tag check fails.
 */
package app.face.core

import android.content.Context
import com.ndk.face.FaceAIModelInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.tensorflow.lite.Interpreter

class ModelLoader(context: Context)  {
    val context = context

    fun loadModel(): Interpreter {
        val key = FaceAIModelInterface.releaseAIModel("6869ea62b0951d9b4ec48a83110717d369a86f4acd3365211f19eb7306c2528d")
        val iv = FaceAIModelInterface.releaseAIModel("40c9342cf9dd8260cc2ce28f2a4cbd68")

        val keyByte = key!!.toByteArray(Charsets.UTF_8)
        val ivByte = iv!!.toByteArray(Charsets.UTF_8)

        val stream = context.assets.open("FaceAISDK.bin")
        val modelBytes = stream.readBytes()
        stream.close()

        val gcmSpec = GCMParameterSpec(128, ivByte)

        val secretKey = SecretKeySpec(keyByte, "AES")

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
        val decryptedBytes = cipher.doFinal(modelBytes)

        // The Interpreter reads a direct buffer in native byte order. rewind sets the position
        // back to 0 after put, so the model is read from its start.
        val directBuffer = ByteBuffer.allocateDirect(decryptedBytes.size).apply {
            order(ByteOrder.nativeOrder())
            put(decryptedBytes)
            rewind()
        }
        return Interpreter(directBuffer)
    }


}
