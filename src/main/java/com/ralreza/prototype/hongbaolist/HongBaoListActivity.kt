/*
 * Shows one group's hongbaos as a list that pages in more rows at its end, polls for newer ones
 * every three seconds and sends qiang on a tap. The activity passes the group as protobuf bytes to
 * the fragment, which parses out its id. The presenter sends each request through the net model
 * and gets the reply back on the handler. It then calls the view with a result or an exception.
 * Only one request per path is in flight at a time.
 */
package com.ralreza.prototype.hongbaolist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.support.v4.app.ListFragment
import android.widget.*
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.data.proto.HongBaoProto
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.exception.ResponseException
import com.ralreza.prototype.network.*
import com.ralreza.prototype.ui.base.BaseActivity
import java.io.Serializable

class HongBaoListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start; after recreation the fragment manager restores the fragment with
        // its arguments.
        if (savedInstanceState == null) {
            // The extra is the group's byte array, passed on as a Serializable and parsed again in
            // the fragment.
            addFragment(HongBaoListFragment.factory.create(route, intent.getSerializableExtra(HongBaoListFragment.ARG_HONGBAO_GROUP)))
        }
    }

    companion object {

        fun start(context: Context, route: RouteProto.Route?, group: HongBaoProto.HongBaoGroup) {
            val intent = Intent(context, HongBaoListActivity::class.java)
            intent.putExtra(HongBaoListFragment.ARG_HONGBAO_GROUP, group.toByteArray())
            route?.let { intent.putExtra("arg_base_route", route.toByteArray()) }
            context.startActivity(intent)
        }
    }
}

class HongBaoListFragment : ListFragment(), HongBaoListContact.View, AbsListView.OnScrollListener {

    companion object factory {
        const val ARG_HONGBAO_GROUP = "arg_hongbao_group"

        fun create(route: RouteProto.Route?, group: Serializable?) = HongBaoListFragment().apply { arguments = Bundle().apply { putSerializable(ARG_HONGBAO_GROUP, group) } }
    }

    private val handler = YHandler()
    private val presenter = HongBaoListPresenter(HttpNetModel(), handler)
    private val adapter by lazy { ArrayAdapter<HongBao>(activity, android.R.layout.simple_list_item_1) }
    /**
     * Lazy, so arguments are read on first use; a missing or non-byte-array argument throws on the
     * cast.
     */
    private val groupId by lazy { HongBaoGroup.parseFrom(arguments.getSerializable(ARG_HONGBAO_GROUP) as ByteArray).id }

    /**
     * The top row's id is the cursor, or 0 when empty; e.g. top id 30 gives getLeast(group, 30). A
     * tick while a getLeast is in flight is dropped by the presenter, yet still reschedules.
     */
    private val poll: Runnable = Runnable {
        presenter.getLeast(groupId, if (adapter.isEmpty) 0 else adapter.getItem(0)!!.id)
        handler.postDelayed(poll, 3000)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listAdapter = adapter
        listView.setOnScrollListener(this)
        // The reply to qiang shows as a toast through onQiangResult.
        listView.setOnItemClickListener { _, _, position, _ -> presenter.qiang(adapter.getItem(position)!!.id) }
        presenter.attach(this)
        // The first page replaces the list, and polling starts three seconds later.
        presenter.getList(groupId, true)
        handler.postDelayed(poll, 3000)
    }

    override fun onDestroy() {
        // Releases the handler and cancels in-flight requests before the fragment goes.
        presenter.detach()
        super.onDestroy()
    }

    override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
        // This fires on each scroll event while the last row shows, and the presenter drops
        // repeats while a getList is in flight. Checking total > 0 keeps an empty list from
        // paging.
        if (total > 0 && first + visible == total) presenter.getList(groupId, false)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    override fun onGetList(append: Boolean, hongBaoList: List<HongBao>?, exception: Exception?) {
        // A null list means failure: its message is shown and the rows are kept.
        if (hongBaoList == null) return toast(exception?.message)
        if (!append) adapter.clear()
        // An empty page changes nothing: the end asks no more.
        if (hongBaoList.isNotEmpty()) adapter.addAll(hongBaoList)
    }

    override fun onGetLeastHongBao(hongbao: HongBao?, exception: Exception?) {
        // A null hongbao, from a code 1 reply or a failure, leaves the list as is. A new one goes
        // on top, so the next poll uses its id.
        if (hongbao != null) adapter.insert(hongbao, 0)
    }

    override fun onQiangResult(response: QiangHongBaoResponse?, exception: Exception?) = toast(response?.let { "Got ${it.amount}" } ?: exception?.message)

    private fun toast(text: String?) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
}

// A call returns 1 when sent, 0 while one to its path is in flight.
class HongBaoListPresenter(private val netModel: NetModel, private val handler: YHandler) : HongBaoListContact.Presenter {

    // Message what codes index paths; 1 is a page to append.
    private val paths = listOf("hongBao/getList", "hongBao/getList", "hongBao/getLeast", "hongBao/qiangHongBao")
    /**
     * Keyed by path, so a refresh and a page request share one slot and block each other.
     */
    private val cancelables = HashMap<String, Cancelable>()
    private var view: HongBaoListContact.View? = null
    /**
     * Id of the last item in the latest delivered page, sent as the cursor for the next append.
     */
    private var oldestId = 0

    override fun attach(view: HongBaoListContact.View) {
        this.view = view
        // Replies come back through the handler into handleMessage.
        handler.setCallback(this)
    }

    override fun detach() {
        handler.release()
        cancelables.values.forEach { it.cancel() }
    }

    override fun getList(groupId: Int, refresh: Boolean) =
            send(if (refresh) 0 else 1, groupId, if (refresh) 0 else oldestId) { HongBao.HongBaoList.parseFrom(it).hongbaosList }

    override fun getLeast(groupId: Int, leastId: Int) = send(2, groupId, leastId, HongBao::parseFrom)

    override fun qiang(hongbaoId: Int) = send(3, 0, hongbaoId, QiangHongBaoResponse::parseFrom)

    private fun send(what: Int, groupId: Int, id: Int, parse: (ByteArray) -> Any): Int {
        // A slot is freed only when handleMessage runs for its path.
        if (paths[what] in cancelables) return 0
        val data = HongBao.newBuilder().setGroupId(groupId).setId(id).build().toByteArray()
        cancelables[paths[what]] = netModel.request(paths[what], data, object : NetCallback {
            override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) = try {
                // Code 0 parses the bytes, code 1 on getLeast gives null, and any other code
                // becomes a ResponseException. A parse error or missing data goes to onFailure.
                handler.sendMessage(what, if (code == 0) parse(data!!) else if (code == 1 && what == 2) null else ResponseException(code, msg))
            } catch (ex: Exception) {
                onFailure(ex)
            }

            override fun onFailure(e: Exception?) = handler.sendMessage(what, e)
        })
        return 1
    }

    override fun handleMessage(msg: Message) {
        val view = this.view ?: return
        cancelables.remove(paths[msg.what])
        // Only failures carry an Exception in obj, so e is null on success.
        val e = msg.obj as? Exception
        // For what 0 and 1, onEach leaves oldestId on the page's last item; e.g. ids 30, 29, 28
        // leave 28.
        when (msg.what) {
            2 -> view.onGetLeastHongBao(msg.obj as? HongBao, e)
            3 -> view.onQiangResult(msg.obj as? QiangHongBaoResponse, e)
            else -> view.onGetList(msg.what == 1, (msg.obj as? List<HongBao>)?.onEach { oldestId = it.id }, e)
        }
    }
}
