// Stand-in for the log service that the library talks to: a small working replacement on
// MockWebServer, for the tests and the example. It is not the real service.
package stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Listens on 127.0.0.1 on a free port. It makes an RSA pair at start; a token request carries an
 * AES key encrypted with its public key, and the token it gets back is bound to that key.
 */
object LogServiceStub {
    /** Body code of the reply to a call with an unknown or expired token. */
    const val TOKEN_EXPIRED = 401
    private const val TOKEN_LIFETIME = 30 * 60 * 1000L

    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    /** Token to its AES key (hex) and the time it was issued. */
    private val tokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val parts = ConcurrentHashMap<String, ConcurrentSkipListMap<Int, ByteArray>>()
    private val nextCodes = ConcurrentHashMap<String, ConcurrentLinkedQueue<Int>>()

    /** The last path segment of each call, in the order they came. */
    val calls = CopyOnWriteArrayList<String>()

    /** Keys that a delete call named. */
    val deleted = CopyOnWriteArrayList<String>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Host and port, as the device's DNS host setting gives them. */
    val host: String
        get() = "127.0.0.1:${server.port}"

    /** The next call to [path] (its last segment) is answered with [code] and nothing else. */
    fun failNext(path: String, code: Int) {
        nextCodes.getOrPut(path) { ConcurrentLinkedQueue() }.add(code)
    }

    fun stored(key: String): ByteArray? = files[key]

    fun count(path: String) = calls.count { it == path }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringAfterLast('/')
        calls += path
        nextCodes[path]?.poll()?.let { return reply(it, "answer set by the test") }
        return try {
            when (path) {
                "get_common_conf" -> reply(200, data = JSONObject().put("hostName", host).put("bucket", "logs")
                    .put("appPk", hex(keyPair.public.encoded)).put("manufacturer", 0).put("serverVersion", 1))
                "get_access_token" -> issueToken(JSONObject(request.body.readUtf8()))
                "delete" -> {
                    val key = JSONObject(request.body.readUtf8()).getString("key")
                    files.remove(key)
                    parts.keys.removeIf { it.startsWith("$key/") }
                    deleted += key
                    reply(200)
                }
                else -> answerUpload(path, request)
            }
        } catch (e: Exception) {
            reply(400, e.toString())
        }
    }

    private fun issueToken(body: JSONObject): MockResponse {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        cipher.init(Cipher.DECRYPT_MODE, keyPair.private)
        val token = UUID.randomUUID().toString()
        tokens[token] = hex(cipher.doFinal(unhex(body.getString("authToken")))) to System.currentTimeMillis()
        return reply(200, data = JSONObject().put("accessToken", token))
    }

    private fun answerUpload(path: String, request: RecordedRequest): MockResponse {
        val (aesKey, issued) = tokens[request.getHeader("OCLOUD-ACCESS-TOKEN")] ?: return reply(TOKEN_EXPIRED, "unknown token")
        if (System.currentTimeMillis() - issued > TOKEN_LIFETIME) return reply(TOKEN_EXPIRED, "token expired")
        val blockSize = request.getHeader("Encrypt-Block-Size")?.toInt() ?: 0
        return when (path) {
            "small-file-upload" -> {
                val key = UUID.randomUUID().toString()
                files[key] = decrypt(form(request), aesKey, blockSize)
                reply(200, data = JSONObject().put("key", key))
            }
            "init-multipart-upload" -> {
                val key = UUID.randomUUID().toString()
                val uploadId = UUID.randomUUID().toString()
                parts["$key/$uploadId"] = ConcurrentSkipListMap()
                reply(200, data = JSONObject().put("key", key).put("uploadId", uploadId))
            }
            "upload-part" -> {
                val form = form(request)
                val upload = parts["${String(form.getValue("key"))}/${String(form.getValue("uploadId"))}"]
                    ?: return reply(404, "no such upload")
                upload[String(form.getValue("partNumber")).toInt()] = decrypt(form, aesKey, blockSize)
                reply(200)
            }
            "upload-complete" -> {
                val body = JSONObject(request.body.readUtf8())
                val key = body.getString("key")
                val upload = parts.remove("$key/${body.getString("uploadId")}") ?: return reply(404, "no such upload")
                files[key] = upload.values.fold(ByteArray(0)) { joined, part -> joined + part }
                reply(200, data = JSONObject().put("key", key))
            }
            else -> reply(404, "no such call")
        }
    }

    private fun form(request: RecordedRequest): Map<String, ByteArray> {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val form = HashMap<String, ByteArray>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')
                form[name] = part.body.readByteArray()
            }
        }
        return form
    }

    /** Checks the CRC32 of the encrypted bytes, then decrypts each block on its own. */
    private fun decrypt(form: Map<String, ByteArray>, aesKey: String, blockSize: Int): ByteArray {
        val encrypted = form.getValue("fileBody")
        val checksum = JSONObject(String(form.getValue("checksumBody"))).getString("OCLOUD-CRC32").toLong()
        check(CRC32().apply { update(encrypted) }.value == checksum) { "checksum mismatch" }
        val plain = ByteArrayOutputStream()
        for (start in encrypted.indices step blockSize) {
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(unhex(aesKey), "AES"), IvParameterSpec(ByteArray(16)))
            plain.write(cipher.doFinal(encrypted, start, minOf(blockSize, encrypted.size - start)))
        }
        return plain.toByteArray()
    }

    private fun reply(code: Int, errmsg: String = "", data: JSONObject? = null): MockResponse {
        val body = JSONObject().put("code", code).put("errmsg", errmsg)
        if (data != null) body.put("data", data)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun unhex(text: String) = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
