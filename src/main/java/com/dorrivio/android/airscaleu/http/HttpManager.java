/*
 * Wraps each server action as a static call. Each call builds a map with product "AirScale", an
 * object and action naming the call, and the caller's params under "data", then hands it to
 * HttpClient to post. Most calls go to the base URL; a few use a path or the login host. Replies
 * go to the caller's HttpCallback. downloadPatch instead fetches a file by URL into the external
 * cache directory and reports progress, completion or failure to a FileProgressListener.
 */
package com.dorrivio.android.airscaleu.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dorrivio.android.airscaleu.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

public class HttpManager {

    /**
     * 获取激活码
     *
     * @param params   请求数据
     * @param callback 回调
     */
    public static void getActivateCode(Map<String, String> params, HttpCallback callback) {
        // LinkedHashMap keeps insertion order, so the JSON lists product, object, action and data
        // before the version, timestamp and signature that HttpClient adds. The HashMap calls
        // below send their keys in no fixed order.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("product", "AirScale");
        map.put("object", "System");
        map.put("action", "GetActivationCode");
        if (params != null) {
            // params become a JsonObject tree, so Gson writes "data" as a nested JSON object
            // rather than a quoted string. With null params the "data" key is left out.
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // Posts to BASE_URL + "/airscale", the only call in this class on that path.
        HttpClient.getInstance().post("/airscale", map, callback);

    }


    /**
     * @param params   请求数据
     * @param callback 回调
     */
    public static void getAvatarImageUrl(Map<String, String> params, HttpCallback callback) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "GetAvatar");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // A null path posts to the bare BASE_URL. Many calls share that URL, so the object and
        // action values in the JSON are what tell them apart.
        HttpClient.getInstance().post(null, map, callback);
    }

    /**
     * 获取隐私协议的
     *
     * @param params   请求数据
     * @param callback 回调
     */
    public static void getAgreement(Map<String, String> params, HttpCallback callback) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "GetAgreement");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // Same shape as getAvatarImageUrl; only the action name differs.
        HttpClient.getInstance().post(null, map, callback);
    }

    //登录
    public static void loginWithEmailAndPassword(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "Login");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // Uses postDirect with the full LOGIN_URL. That is a different host from BASE_URL unless
        // the airscale.api property points both at one host.
        HttpClient.getInstance().postDirect(ApiUrl.LOGIN_URL, map, httpCallback);
    }

    //找回密码
    public static void forgetPassword(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "ResetPassword");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // Built with a HashMap, unlike the first three calls, so the order of keys in the sent
        // JSON is not fixed.
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    //注册
    public static void registerEmailAndPassword(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "Register");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // Registration goes to BASE_URL through post, while email login goes to LOGIN_URL through
        // postDirect.
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    // 记录登录日志
    public static void setLoginLog(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "SetLoginLog");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // A plain User request whose outcome reaches only the callback; nothing here retries or
        // stores the log locally.
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    // 获取用户信息
    public static void getUserInfo(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "GetInfo");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // GetInfo reads the user's data. setUserInfo sends the same object with the action
        // SetInfo.
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    //验证token 是否有效
    public static void checkToken(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "CheckToken");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // The result of the check is not read here; the callback must read it from the server
        // reply.
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    //获取某时间之后的记录
    public static void getScaleRecords(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "Record");
        map.put("action", "GetRecordSince");
        if (params != null) {
            // The cutoff time is passed inside params, and the caller chooses the key names.
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        HttpClient.getInstance().post(null, map, httpCallback);

    }

    //上传单条记录
    public static void setScaleRecord(Map<String, Object> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "Record");
        map.put("action", "SetRecord");
        if (params != null) {
            // Takes Map<String, Object> instead of String values, so record fields keep their
            // numeric or nested types in the JSON tree.
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        HttpClient.getInstance().post(null, map, httpCallback);

    }

    //上传多条记录
    public static void setScaleRecords(Map<String, Object> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "Record");
        map.put("action", "SetRecords");
        // Same as setScaleRecord but with action SetRecords. The batch must already sit inside
        // params, because nothing here loops over records.
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    //获取用户指数标签
    public static void getUserIndexTag(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "GetUserIndexTag");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // Index tags and bone index tags are separate actions on the User object, each a plain
        // request to BASE_URL.
        HttpClient.getInstance().post(null, map, httpCallback);

    }

    //获取用户骨骼指数标签
    public static void getUserIndexBoneTag(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "GetUserIndexBoneTag");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // Differs from getUserIndexTag only in the action name.
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    //修改密码
    public static void changePassword(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "ChangePassword");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // Whatever password fields params holds are sent as they are; this method checks none of
        // them.
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    //获取用户分析信息
    public static void getUserAnalyzeInfo(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "GetUserAnalyzeInfo");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // Another plain User request to BASE_URL with action GetUserAnalyzeInfo.
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    //设置头像
    public static void setAvatarImage(Map<String, String> params, File file, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "SetAvatar");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // Uses postFile, so the image travels as a "file" form part beside the JSON "req" part.
        // file must be non-null because its name is read.
        HttpClient.getInstance().postFile(null, map, file, httpCallback);
    }

    // 修改用户信息
    public static void setUserInfo(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "SetInfo");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    //获取积分规则
    public static void getPointRules(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "GetPointRules");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // Point rules sit under the User object, like the friend lists below.
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    //朋友
    public static void getWorldFriends(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "GetWorldFriends");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // The three friend calls differ only in action: GetWorldFriends, GetAllFriends and
        // GetFilterFriends.
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    //朋友
    public static void getAllFriends(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "GetAllFriends");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    //朋友
    public static void getFilterFriends(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "User");
        map.put("action", "GetFilterFriends");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        HttpClient.getInstance().post(null, map, httpCallback);
    }

    //微信登录
    public static void loginWithWeChat(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        // The object is "WeChat" rather than "User". Like email login, this call goes straight to
        // LOGIN_URL.
        map.put("object", "WeChat");
        map.put("action", "Login");

        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        HttpClient.getInstance().postDirect(ApiUrl.LOGIN_URL, map, httpCallback);
    }

    //获取蓝牙升级补丁
    public static void getUpgradeVersion(Map<String, String> params, HttpCallback httpCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("product", "AirScale");
        map.put("object", "Bt");
        map.put("action", "GetPatch");
        if (params != null) {
            map.put("data", Tools.gson.toJsonTree(params).getAsJsonObject());
        }
        // Posts to BASE_URL + "/index.php/airscale/bt_getpatch" with object "Bt".
        HttpClient.getInstance().post("/index.php/airscale/bt_getpatch", map, httpCallback);
    }

    public static void downloadPatch(Context context, String url, FileProgressListener listener) {
        // A null or empty url returns at once and calls no listener method.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        int position = url.lastIndexOf("/");
        // The file name is the text after the last "/", so ".../patch/fw_12.bin" gives
        // "fw_12.bin". With no "/", lastIndexOf returns -1 and the whole url is used.
        String fileName = url.substring(position + 1);

        HttpClient.getInstance().downloadFile(url, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // Runs on an OkHttp thread, like the other callbacks here, so listeners must move
                // to the UI thread themselves.
                if (listener != null) {
                    listener.onFail();
                }
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // try-with-resources closes the response and its body on every path, including the
                // early return.
                try (Response closed = response) {
                    int code = response.code();
                    if (code == HttpURLConnection.HTTP_OK) {
                        ResponseBody body = response.body();
                        if (body == null) {
                            // A missing body ends the download without calling the listener.
                            return;
                        }
                        // contentLength is -1 when the server sends no length. Progress updates
                        // are then skipped by the length > 0 check below, but the file still
                        // downloads.
                        long length = body.contentLength();
                        InputStream inputStream = body.byteStream();
                        File file = new File(context.getExternalCacheDir(), fileName);
                        // Any earlier file with the same name is replaced.
                        if (file.exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);

                        long sum = 0;
                        int len;

                        byte[] buf = new byte[1024];
                        while ((len = inputStream.read(buf)) != -1) {
                            sum += len;

                            fos.write(buf, 0, len);
                            //当前进度百分比
                            int progress = (int) (1.0f * sum / length * 100);
                            if (listener != null && length > 0) {
                                listener.onFileProgress(progress, length);
                            }
                        }
                        // The stream is closed before onFinish, so the listener gets the complete
                        // file.
                        fos.close();
                        if (listener != null) {
                            listener.onFinish(file);
                        }

                    } else {
                        // Any status other than 200, including other 2xx codes, is treated as a
                        // failure.
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                } catch (Exception e) {
                    // Errors while reading or writing also end in onFail, after the message is
                    // logged.
                    Log.e("exception", " == " + e.getMessage());
                    if (listener != null) {
                        listener.onFail();
                    }
                }
            }
        });
    }

}
