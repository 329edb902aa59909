/*
 * Holds fixed settings computed once when the class is loaded. The host and three ports come from
 * JVM system properties with defaults, and every server URL is concatenated from them into final
 * static strings. File and REST endpoints share the REST base, auxiliary services share the side
 * base and differ by path, and the IM client uses the host with the IM port. With no properties
 * set, the REST base is localhost port 18080 ending in a slash, while the side base on port 18081
 * has no trailing slash, so paths such as /auth start with one. Properties must be set before the
 * class is first used, because later changes have no effect.
 */
package app.config;

/**
 * APP的全局配置（服务器地址、超时、缓存目录等）。
 * <p>
 * 服务器地址在类初始化时由系统属性生成（默认全部指向本机）：
 * <ul>
 *   <li>chat.host       服务器主机名（默认 localhost）</li>
 *   <li>chat.rest.port  REST及文件上传下载服务端口（默认 18080）</li>
 *   <li>chat.im.port    IM服务端口（默认 18090）</li>
 *   <li>chat.side.port  附属服务端口（认证、钱包、支付钱包、LiveKit token、会议API，默认 18081）</li>
 * </ul>
 */
public class AppConfig {

    /** 服务器主机名 */
    public static final String host = System.getProperty("chat.host", "localhost");
    /** REST及文件服务端口 */
    public static final int restPort = Integer.getInteger("chat.rest.port", 18080);
    /** IM服务端口 */
    public static final int imPort = Integer.getInteger("chat.im.port", 18090);
    /** 附属服务（按路径区分）端口 */
    public static final int sidePort = Integer.getInteger("chat.side.port", 18081);

    /** REST服务根地址，REST请求POST到 serverBaseUrl + "rest_post" */
    public static final String serverBaseUrl = "http://" + host + ":" + restPort + "/";

    // ---------------------------------------------------------------- 文件上传/下载（同一服务器）
    /** 用户头像下载（?action=ad&user_uid=..） */
    public static final String userAvatarDownloadUrl = serverBaseUrl + "UserAvatarDownloader";
    /** 用户头像上传（multipart：user_uid, file_name） */
    public static final String userAvatarUploadUrl = serverBaseUrl + "UserAvatarUploader";
    /** 头像上传（个人资料页） */
    public static final String avatarUploadUrl = userAvatarUploadUrl;
    /** 二进制文件下载（?action=photo_d / pvoice_d / gavartar_d ..） */
    public static final String binaryDownloadUrl = serverBaseUrl + "BinaryDownloader";
    /** 大文件分块上传 */
    public static final String bigFileUploadUrl = serverBaseUrl + "BigFileUploader";
    /** 大文件断点下载（?user_uid=..&file_md5=..&skip_length=..） */
    public static final String bigFileDownloadUrl = serverBaseUrl + "BigFileDownloader";
    /** 短视频首帧图下载 */
    public static final String shortVideoThumbDownloadUrl = serverBaseUrl + "ShortVideoThumbDownloader";
    /** 开放平台（DApp / 商城页面使用）根地址 */
    public static final String openBaseUrl = serverBaseUrl + "open/";
    /** 用户协议 */
    public static final String agreementUrl = serverBaseUrl + "agreement/index.html";
    /** 用户协议（中文） */
    public static final String agreementCnUrl = serverBaseUrl + "agreement/index_cn.html";

    // ---------------------------------------------------------------- IM服务器
    /** IM服务器地址 */
    public static final String imServerHost = host;
    /** IM服务器端口 */
    public static final int imServerPort = imPort;

    // ---------------------------------------------------------------- 附属服务（同一HTTP服务，按路径区分）
    /** 附属服务根地址 */
    public static final String sideBaseUrl = "http://" + host + ":" + sidePort;
    /** 金融认证服务（/api/token/refresh、/api/user/register/login、/api/email/code） */
    public static final String authBaseUrl = sideBaseUrl + "/auth";
    /** 钱包服务（/api/user/usertoken、/api/coin/transfer） */
    public static final String walletBaseUrl = sideBaseUrl + "/wallet";
    /** 支付钱包服务（/api/user/usertoken） */
    public static final String payWalletBaseUrl = sideBaseUrl + "/paywallet";
    /** LiveKit 通话 token */
    public static final String liveKitTokenUrl = sideBaseUrl + "/livekit/api/call/token";
    /** 会议API根地址（/meetings、/participants/join ..） */
    public static final String meetingApiUrl = sideBaseUrl + "/meeting/api";

    // ---------------------------------------------------------------- 其它
    /** 登录时上报的APP标识（LoginInfo2.appKey） */
    public static final String apiKey = "chat_android";
    /** 调试模式 */
    public static final boolean isDebug = false;

    /** 本地聊天记录保留天数 */
    public static final int messageKeepDays = 7;
    /** 消息可撤回的时限（分钟） */
    public static final int revokeLimitMinutes = 2;
    /** 短视频最长录制时长（毫秒） */
    public static final int maxShortVideoMs = 15000;
    /** HTTP连接与读取超时（毫秒） */
    public static final int requestTimeoutMs = 15000;
    /** 两条消息间显示时间的间隔阈值（毫秒） */
    public static final long timeLabelGapMs = 5 * 60 * 1000;
    /** 礼物面板每页的礼物数 */
    public static final int giftsPerPage = 8;

    /** 普通文件消息大小上限（字节） */
    public static final long maxFileBytes = 100 * 1024 * 1024;
    /** 短视频文件大小上限（字节） */
    public static final long maxShortVideoBytes = 20 * 1024 * 1024;

    /** 头像保存时的压缩质量 */
    public static final int avatarQuality = 80;
    /** 缩略图保存时的压缩质量 */
    public static final int thumbnailQuality = 75;

    // 缓存目录（追加在默认缓存目录之后，以路径分隔符开头）
    public static final String fileCacheDir = "/file/";
    /**
     * The avatar cache subdirectory. Like its neighbours it starts and ends with a slash, so it
     * can go straight after the cache root and be followed directly by a file name.
     */
    public static final String imageCacheDir = "/avatar/";
    /**
     * The photo cache subdirectory, with the same slash convention.
     */
    public static final String photoCacheDir = "/photo/";
    /**
     * The pvoice cache subdirectory, with the same slash convention.
     */
    public static final String pvoiceCacheDir = "/pvoice/";
}
