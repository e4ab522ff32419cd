package com.ralreza.prototype.hongbaolist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.ralreza.prototype.data.proto.HongBaoProto
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.ui.base.BaseActivity

class HongBaoListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            addFragment(HongBaoListFragment.factory.create(route, intent.getSerializableExtra(HongBaoListFragment.ARG_HONGBAO_GROUP)) as Fragment)
        }
    }

    companion object {

        fun start(context: Context, route: RouteProto.Route?, group: HongBaoProto.HongBaoGroup) {
            val intent = Intent(context, HongBaoListActivity::class.java)
            // The group travels as protobuf bytes, which onCreate reads back with
            // getSerializableExtra because a byte array is Serializable.
            intent.putExtra(HongBaoListFragment.ARG_HONGBAO_GROUP, group.toByteArray())
            route?.let { intent.putExtra("arg_base_route", route.toByteArray()) }
            context.startActivity(intent)
        }
    }
}
