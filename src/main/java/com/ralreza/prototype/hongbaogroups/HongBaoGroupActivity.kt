/*
 * Shows a list of red packet groups in a list fragment and opens a group's packet list once it is
 * tapped and queried. The activity starts with an optional serialized route and adds the fragment
 * once. The fragment owns a presenter, attaches itself before asking for the list, and tears it
 * down in onDestroy. Results come back as a value or an exception, and a missing value turns into
 * a toast.
 */
package com.ralreza.prototype.hongbaogroups

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.widget.*
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.data.proto.HongBaoProto.HongBaoGroup
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.hongbaolist.HongBaoListActivity
import com.ralreza.prototype.network.HttpNetModel
import com.ralreza.prototype.ui.base.BaseActivity

class HongBaoGroupActivity : BaseActivity() {

    companion object {
        fun start(context: Context, route: RouteProto.Route?) {
            val i = Intent(context, HongBaoGroupActivity::class.java)
            if (route != null) {
                i.putExtra("arg_base_route", route.toByteArray())
            }
            context.startActivity(i)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on first creation, so a recreated activity does not stack a second fragment on the
        // one the system restores.
        if (savedInstanceState == null) {
            replaceFragment(FragmentFactory.create(route))
        }

    }
}

object FragmentFactory {
    fun create(route: RouteProto.Route?) = HongBaoGroupFragment()
}

class HongBaoGroupFragment : ListFragment(), HongBaoGroupContact.View {

    /**
     * Each fragment instance builds its own presenter with a fresh network model and handler.
     */
    private val presenter = HongBaoGroupPresenter(HttpNetModel(), YHandler())

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listView.setOnItemClickListener { l, _, position, _ -> presenter.queryRight(l.getItemAtPosition(position) as HongBaoGroup) }
        // Attach comes before the request because handleMessage drops results while no view is
        // set.
        presenter.attach(this)
        presenter.getGroupList()
    }

    override fun onDestroy() {
        presenter.detach()
        super.onDestroy()
    }

    override fun onGroupList(groups: List<HongBaoGroup>?, exception: Exception?) {
        // With null groups the exception's message is toasted and no adapter is set; otherwise the
        // adapter holds HongBaoGroup items, which the click listener casts back.
        listAdapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, groups ?: return toast(exception))
    }

    override fun onQueryRight(group: HongBaoGroup?, exception: Exception?) {
        // A null group toasts the error instead of opening the list screen.
        HongBaoListActivity.start(activity, (activity as BaseActivity).route, group ?: return toast(exception))
    }

    private fun toast(e: Exception?) = Toast.makeText(activity, e?.message, Toast.LENGTH_SHORT).show()
}
