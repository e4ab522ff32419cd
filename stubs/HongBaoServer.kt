// Stand-in for the hongbao server: in memory, it answers the app's five paths from its state.
package stubs

import com.google.protobuf.MessageLite
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class HongBaoServer(port: Int = 0) {

    private class Pack(val hongBao: HongBao, var left: Int, var shares: Int, var grabbed: Boolean = false)

    private fun now() = (System.currentTimeMillis() / 1000).toInt()
    private val groups = listOf(3600, 600, -60).mapIndexed { i, t -> HongBaoGroup.newBuilder().setId(i + 1).setExpireTime(now() + t).build() }
    private val asked = HashSet<Int>()
    private val packs = ArrayList<Pack>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val url = "http://localhost:${server.address.port}/"

    init {
        for (i in 1..28) add(if (i > 25) 2 else 1, i * 100, i % 4)
        server.createContext("/hongBao/") { ex ->
            val (code, msg, data) = synchronized(this) { answer(ex.requestURI.path.substringAfterLast('/'), ex.requestBody.readBytes()) }
            ex.responseHeaders.add("code", "$code")
            ex.responseHeaders.add("msg", msg)
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { data?.writeTo(it) }
        }
        server.start()
    }

    @Synchronized
    fun add(groupId: Int, amount: Int, shares: Int) = packs.add(Pack(HongBao.newBuilder().setId(packs.size + 1).setGroupId(groupId).build(), amount, shares))

    private fun answer(path: String, body: ByteArray): Triple<Int, String, MessageLite?> {
        if (path == "getGroupList") return Triple(1, "", HongBaoGroup.GroupList.newBuilder().addAllGroups(groups).build())
        if (path == "qiangHongBao") {
            val p = packs[HongBao.parseFrom(body).id - 1]
            if (p.grabbed || p.shares == 0) return Triple(2, if (p.grabbed) "Already grabbed" else "None left", null)
            val amount = p.left / p.shares--
            p.left -= amount
            p.grabbed = true
            return Triple(0, "", QiangHongBaoResponse.newBuilder().setAmount(amount).build())
        }
        val request = if (path == "qiangWenHao") HongBao.newBuilder().setGroupId(QiangWenHao.parseFrom(body).groupId).build() else HongBao.parseFrom(body)
        val group = groups.getOrNull(request.groupId - 1)
        if (group == null || group.expireTime <= now()) return Triple(2, if (group == null) "No such group" else "Group expired", null)
        val inGroup = packs.map { it.hongBao }.filter { it.groupId == group.id }
        return when (path) {
            "qiangWenHao" -> Triple(if (asked.add(group.id)) 0 else 1, "", null)
            "getList" -> Triple(0, "", HongBao.HongBaoList.newBuilder().addAllHongbaos(inGroup.filter { request.id == 0 || it.id < request.id }.asReversed().take(10)).build())
            else -> inGroup.find { it.id > request.id }?.let { Triple(0, "", it) } ?: Triple(1, "", null)
        }
    }
}

fun main(args: Array<String>) = println(HongBaoServer(args.firstOrNull()?.toInt() ?: 8080).url)
