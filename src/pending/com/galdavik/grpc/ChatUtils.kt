package com.galdavik.grpc

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import android.util.Log

import com.galdavik.grpc.GrpcInfo.RequestChat
import com.galdavik.grpc.GrpcInfo.ResponseChat
import com.google.protobuf.Any
import com.oplus.grpc.GrpcUtils

import org.json.JSONArray
import org.json.JSONObject

object ChatUtils {
    const val TAG = "ChatUtils"

    // Maximum number of rows put into one response
    const val MAX = 10

    @JvmStatic
    fun initGrpc(context: Context) {
        try {
            GrpcUtils.init(context, object : GrpcUtils.QueryCallBack {
                override fun onQuery(context: Context, request: Any): Any {
                    Log.i(TAG, "request = $request")
                    try {
                        if (request.`is`(RequestChat::class.java)) {
                            val requestChat = request.unpack(RequestChat::class.java)
                            Log.i(TAG, "requestChat.uri = ${requestChat.uri}")
                            if (!requestChat.uri.isNullOrEmpty()) {
                                val result = getResponseString(
                                    context,
                                    Uri.parse(requestChat.uri),
                                    if (requestChat.projectionList.size > 0) requestChat.projectionList.toTypedArray() else null,
                                    requestChat.selection,
                                    if (requestChat.selectionArgsList.size > 0) requestChat.selectionArgsList.toTypedArray() else null,
                                    requestChat.sortOrder
                                )
                                return Any.pack(ResponseChat.newBuilder().setResult(result).build())
                            }
                        } else {
                            Log.d(TAG, "run: request is not RequState")
                        }
                    } catch (e: Throwable) {
                        Log.e(TAG, "onQuery Throwable : $e")
                    }
                    return Any.pack(ResponseChat.newBuilder().setResult("query fail").build())
                }
            })
        } catch (e: Throwable) {
            Log.e(TAG, "init Throwable : $e")
        }
    }
    private fun getResponseString(
        context: Context,
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): String {
        val jsonArray = JSONArray()
        try {
            context.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)?.use {
                Log.i(TAG, "getResponseString count = ${it.count}")
                if (it.count > 0) {
                    val columnCount = it.columnCount
                    it.moveToPosition(-1)
                    var count = 0
                    while (it.moveToNext() && count < MAX) {
                        count ++
                        val jsonObject = JSONObject()
                        var photoId: Long? = null
                        for (h in 0 until columnCount) {
                            val columnName = it.getColumnName(h) ?: continue
                            val columnValue = it.getString(h) ?: continue
                            jsonObject.put(columnName, columnValue)
                            if (columnName == ContactsContract.Contacts.PHOTO_ID) {
                                photoId = columnValue.toLong()
                            }
                        }
                        if (null != photoId && -1L != photoId) {
                            jsonObject.put("photo_string", getPhotoString(context, photoId))
                        }
                        jsonArray.put(jsonObject)
                    }
                }
            }
        } catch (e: Throwable) {
            Log.i(TAG, "e = $e")
        }
        return jsonArray.toString()
    }
    @JvmStatic
    fun getPhotoString(context: Context, photoId: Long): String {
        var photoByte: ByteArray? = null
        try {
            context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Contacts.Photo._ID, ContactsContract.Contacts.Photo.PHOTO),
                "${ContactsContract.Contacts.Photo._ID}=$photoId", null, null
            )?.use {
                Log.i(TAG, "getPhotoString count = ${it.count}")
                if (it.count > 0) {
                    it.moveToPosition(-1)
                    while (it.moveToNext()) {
                        photoByte = it.getBlob(1) ?: byteArrayOf()
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "getPhotoString e = $e")
        }
        val photoBase64 = Base64.encode(photoByte ?: byteArrayOf(), Base64.NO_WRAP)
        return String(photoBase64)
    }
}
