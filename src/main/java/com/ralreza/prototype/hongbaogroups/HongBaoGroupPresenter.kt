/*
 * Runs the two network calls for the group screen and hands their results to the attached view.
 * Each request stores its Cancelable, which blocks a repeat call until handleMessage clears it.
 * The callbacks turn responses into a group list, a group or an exception, and send them through
 * the handler under a message code. handleMessage then reports them to the view. attach must come
 * first, and detach releases the handler and cancels pending calls.
 */
package com.ralreza.prototype.hongbaogroups

import android.os.Message
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.exception.ResponseException
import com.ralreza.prototype.data.proto.HongBaoProto
import com.ralreza.prototype.data.proto.HongBaoProto.HongBaoGroup
import com.ralreza.prototype.network.Cancelable
import com.ralreza.prototype.network.NetCallback
import com.ralreza.prototype.network.NetModel

class HongBaoGroupPresenter(private val netModel: NetModel, private val handler: YHandler) : HongBaoGroupContact.Presenter {

    companion object {
        /**
         * Message codes that tell handleMessage which result a message carries.
         */
        private const val GetGroupList = 1
        private const val QueryRight = 2
    }

    /**
     * Non-null while that request is in flight; cleared in handleMessage once its result is
     * delivered.
     */
    private var getGroupCancelable: Cancelable? = null
    private var queryRightCancelable: Cancelable? = null
    private var view: HongBaoGroupContact.View? = null

    override fun attach(view: HongBaoGroupContact.View) {
        this.view = view
        handler.setCallback(this)
    }

    override fun detach() {
        handler.release()
        getGroupCancelable?.cancel()
        queryRightCancelable?.cancel()
    }

    override fun getGroupList() {
        if (getGroupCancelable != null) {
            return
        }
        getGroupCancelable = netModel.request("hongBao/getGroupList", null, GetGroupListCallback())
    }

    override fun queryRight(group: HongBaoGroup) {
        if (queryRightCancelable != null) {
            return
        }
        // The request body carries only the group id.
        val data = HongBaoProto.QiangWenHao.newBuilder()
                .setGroupId(group.id)
                .build()
        queryRightCancelable = netModel.request("hongBao/qiangWenHao", data.toByteArray(), QueryRightCallback(group))
    }

    inner class QueryRightCallback(private val group: HongBaoGroup) : NetCallback {
        override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
            // Code 0 attaches the parsed QueryRightResponse to a copy of the group, code 1 returns
            // the group unchanged, and every other code fails with the code and message.
            when (code) {
                0 -> {
                    handler.sendMessage(QueryRight, group.toBuilder().setQueryRight(HongBaoProto.QueryRightResponse.parseFrom(data)).build())
                }
                1 -> handler.sendMessage(QueryRight, group)
                else -> {
                    onFailure(ResponseException(code, msg))
                }
            }
        }

        override fun onFailure(e: Exception?) {
            handler.sendMessage(QueryRight, e)
        }
    }

    inner class GetGroupListCallback : NetCallback {

        override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) {
            // For this call only code 1 counts as success.
            if (code == 1) {
                try {
                    val result: MutableList<HongBaoGroup> = ArrayList()
                    val groupList = HongBaoGroup.GroupList.parseFrom(data)
                    // Seconds since the epoch, to match expireTime.
                    val nowTs = (System.currentTimeMillis() / 1000).toInt()
                    // For example, expireTime 5000 with nowTs 4940 gives remainTime 60, and an
                    // already expired group gets a negative value.
                    groupList.groupsList.forEach {
                        // remaining time in seconds relative to now
                        result.add(it.toBuilder().setRemainTime(it.expireTime - nowTs).build())
                    }
                    handler.sendMessage(GetGroupList, result)
                } catch (ex: Exception) {
                    onFailure(ex)
                }
            } else {
                onFailure(ResponseException(code, msg))
            }
        }

        override fun onFailure(e: Exception?) {
            handler.sendMessage(GetGroupList, e)
        }
    }

    override fun handleMessage(msg: Message) {
        val view = this.view ?: return
        when (msg.what) {
            GetGroupList -> {
                // An obj of any other type, such as a null exception from onFailure, reaches no
                // view method but still clears the guard below.
                if (msg.obj is Exception) {
                    view.onGroupList(null, msg.obj as Exception)
                } else if (msg.obj is List<*>) {
                    @Suppress("UNCHECKED_CAST")
                    view.onGroupList(msg.obj as List<HongBaoGroup>, null)
                }
                // Clearing lets the next getGroupList call through.
                getGroupCancelable = null
            }
            QueryRight -> {
                if (msg.obj is Exception) {
                    view.onQueryRight(null, msg.obj as Exception)
                } else if (msg.obj is HongBaoGroup) {
                    view.onQueryRight(msg.obj as HongBaoGroup, null)
                }
                // Clearing lets another queryRight call start.
                queryRightCancelable = null
            }
        }
    }
}
