package com.ralreza.prototype.hongbaogroups

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.ui.base.BaseActivity

class HongBaoGroupActivity : BaseActivity() {

    companion object {
        fun start(context: Context, route: RouteProto.Route?) {
            val i = Intent(context, HongBaoGroupActivity::class.java)
            if (route != null) {
                // The route travels as protobuf bytes under "arg_base_route"; a null route adds no
                // extra.
                i.putExtra("arg_base_route", route.toByteArray())
            }
            context.startActivity(i)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on first creation; after recreation the restored fragment is kept rather than added
        // twice.
        if (savedInstanceState == null) {
            replaceFragment(FragmentFactory.create(route))
        }

    }
}
