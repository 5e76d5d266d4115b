/*
 * Integer result codes shared by the RTK sources: a CMCC SDK success value, NTRIP connection
 * results, two generic RTK errors, radio results, and a large QX SDK status and error table. The
 * QX table also includes capability activation methods, capability states and capability ID bits.
 * Callers compare raw int return values against these constants, so the same number can mean
 * different things in different tables, and each value must be read in the context of the call
 * that produced it.
 */
package cn.rensator.rtklib;

public class RtkConstance {
    /**
     * 2001 does not collide with any radio, NTRIP or QX value below, so a single switch over mixed
     * results can still tell it apart.
     */
    public static final int CMCC_SDK_SUCCESS = 2001;//移动成功返回值
    /**
     * The three NTRIP failures use -131 to -133, a range no QX error code below uses.
     */
    public static final int NTRIP_DISCONNECT_ERROR = -133;
    public static final int NTRIP_UNCONNECT_ERROR = -132;
    public static final int NTRIP_SOCKET_TIME_OUT = -131;
    /**
     * Positive 100 marks NTRIP success, apart from the QX success statuses 101 and 102.
     */
    public static final int NTRIP_CONNECT_SUCCESS = 100;
    /**
     * These two generic values sit far below every QX code (the lowest is -999), so they cannot be
     * confused with a QX error.
     */
    public static final int RTK_OTHER_ERROR = -9999;
    public static final int RTK_NO_RESPONSE_DATA = -9998;
    /**
     * Radio results run from 1001 upwards; success and failure are told apart by value, not by
     * sign.
     */
    public static final int RADIO_SUCCESS = 1001;
    public static final int RADIO_SERIAL_OPEN_ERROR = 1002;
    public static final int RADIO_CONFIG_ERROR = 1003;

                /**                 QX RTK错误码                */
    /** 状态码：成功 */
    public static final int QXWZ_SDK_STAT_OK                    =  0;
    /**
     * In the QX table, zero and positive values are statuses and negative values are errors,
     * grouped by hundreds: -1 to -19 for setup and negotiation, -101 network, -2xx GGA and
     * capability, -3xx authentication, -4xx API, -5xx resources, -6xx decoding, -7xx algorithm,
     * -8xx strategy, -9xx differential interval.
     */
    public static final int QXWZ_SDK_STAT_CAP_START_SUCC        =  101;         ///< 服务切换成功
    public static final int QXWZ_SDK_STAT_CAP_ACT_SUCC          =  102;         ///< 服务激活成功
    public static final int QXWZ_SDK_STAT_AUTH_SUCC             =  201;         ///< 蜂窝网定位认证成功
    public static final int QXWZ_SDK_STAT_DD_INTERVAL_SUCC      =  901;         ///< 差分时效设置成功
    /**
     * Status 999 is the positive counterpart of QXWZ_SDK_ERR_UNKNOWN (-999), so the two unknown
     * cases differ only in sign.
     */
    public static final int QXWZ_SDK_STAT_UNKNOWN               =  999;         ///< 未知情况 (如连接蜂窝定位成功后因为运营商断网从而丢失连接信息)

    /** 错误码:其他 */
    public static final int QXWZ_SDK_ERR_FAIL                   = -1;   ///< 失败

    /** 错误码:初始化&启动&认证流程 */
    public static final int QXWZ_SDK_ERR_INVALID_PARAM          = -2;   ///< 非法参数
    /**
     * Setup errors run without gaps from -2 to -11; the negotiation block continues the same run
     * from -12 to -19.
     */
    public static final int QXWZ_SDK_ERR_INVALID_CONFIG         = -3;   ///< 非法配置信息
    public static final int QXWZ_SDK_ERR_NOT_INITED             = -4;   ///< 没有初始化
    public static final int QXWZ_SDK_ERR_NOT_AUTHED             = -5;   ///< 没有认证
    public static final int QXWZ_SDK_ERR_NOT_STARTED            = -6;   ///< 没有启动
    public static final int QXWZ_SDK_ERR_AUTHING                = -7;   ///< 正在认证中
    public static final int QXWZ_SDK_ERR_STARTING               = -8;   ///< 正在启动中
    public static final int QXWZ_SDK_ERR_ALREADY_INITED         = -9;   ///< 已经初始化
    public static final int QXWZ_SDK_ERR_ALREADY_AUTHED         = -10;  ///< 已经认证
    public static final int QXWZ_SDK_ERR_ALREADY_STARTED        = -11;  ///< 已经启动

    /** 错误码:登录后交互协商策略 */
    public static final int QXWZ_SDK_ERR_GETTING_COORD_SYS      = -12;  ///< 正在协商坐标系统
    public static final int QXWZ_SDK_ERR_SETTING_COORD_SYS      = -13;  ///< 设置坐标系统失败
    public static final int QXWZ_SDK_ERR_QUERYING_EXEC_STRATEGY = -14;  ///< 正在协商执行策略
    public static final int QXWZ_SDK_ERR_INVALID_SERV_CONF      = -15;  ///< 非法服务器配置
    public static final int QXWZ_SDK_ERR_INVALID_OSS_CONF       = -16;  ///< 非法自建站
    public static final int QXWZ_SDK_ERR_INVALID_BDS3_FMT_CONF  = -17;  ///< 非法北斗三号电文格式
    public static final int QXWZ_SDK_ERR_INVALID_BROADCAST_INTERVAL = -18; ///< 非法最小播发间隔

    /** 错误码:激活流程 */
    public static final int QXWZ_SDK_ERR_ACTIVATING            = -19;  ///< 正在激活中

    /** 错误码:GGA上报相关 */
    public static final int QXWZ_SDK_ERR_GGA_OUT_OF_SERVICE_AREA = -201;///< 位于服务区外
    /**
     * Although -201 is labelled as GGA related, this block also holds the capability start,
     * activation and state errors down to -218.
     */
    public static final int QXWZ_SDK_ERR_INVALID_GGA = -202; ///< 非法GGA报文
    public static final int QXWZ_SDK_ERR_CAP_START_FAIL = -203;  ///< 启动定位服务失败
    public static final int QXWZ_SDK_ERR_CAP_GET_CONF_FAIL = -204;  ///< 获取配置信息失败
    public static final int QXWZ_SDK_ERR_CAP_NOT_FOUND      = -205; ///< 指定设备上未找到相应的定位能力
    public static final int QXWZ_SDK_ERR_CAP_NOT_IN_SERVICE = -206; ///< 指定设备上的定位能力暂停服务
    public static final int QXWZ_SDK_ERR_CAP_MANUAL_ACT_REQUIRED = -207; ///< 需要手动激活定位能力
    public static final int QXWZ_SDK_ERR_CAP_ACT_ON_TERM_REQUIRED = -208;///< 定位能力必须在终端(N900/N90)上激活
    public static final int QXWZ_SDK_ERR_CAP_ALREADY_ACTIVATED = -209;      ///< 重复激活定位能力
    public static final int QXWZ_SDK_ERR_CAP_CANNOT_ACT_ON_TERM = -210;    ///< 定位能力无法在终端(N900/N90)上激活
    public static final int QXWZ_SDK_ERR_CAP_SYSTEM_ERROR = -211;          ///< 系统错误(知识库模块)
    public static final int QXWZ_SDK_ERR_CAP_NOT_INCLUDE = -212;   ///< 账户未包含指定定位能力
    public static final int QXWZ_SDK_ERR_CAP_PAUSE = -213;         ///< 定位能力已暂停
    public static final int QXWZ_SDK_ERR_CAP_ACT_FAIL = -214;      ///< 定位能力激活失败
    public static final int QXWZ_SDK_ERR_GGA_OUT_OF_CONTROL_AREA = -215;    ///< 位于管控区域内
    public static final int QXWZ_SDK_ERR_CAP_INACTIVE = -216;    ///< 定位能力未激活
    public static final int QXWZ_SDK_ERR_CAP_EXPIRED = -217;    ///< 定位能力已过期
    public static final int QXWZ_SDK_ERR_CAP_DISABLED = -218;   ///< 定位能力无法启动(尚未激活 或已过期 或已被禁用)

    /** 错误码:网络相关 */
    public static final int QXWZ_SDK_ERR_NETWORK_UNAVAILABLE   = -101; ///< 网络未连接


    /** 错误码:内存&存储空间 */
    public static final int QXWZ_SDK_ERR_OUT_OF_MEMORY         = -501; ///< 内存不足
    /**
     * Resource and file errors fill -501 to -504, and the internal-error codes continue the same
     * -50x run.
     */
    public static final int QXWZ_SDK_ERR_OUT_OF_STORAGE        = -502; ///< 存储空间不足
    public static final int QXWZ_SDK_ERR_FILE_NOT_FOUND        = -503; ///< 文件不存在
    public static final int QXWZ_SDK_ERR_FILE_NO_ACCESS        = -504; ///< 没有权限读写文件

    /** 错误码:内部逻辑错误 */
    public static final int QXWZ_SDK_ERR_INTERNAL_ERROR        = -505; ///< 内部逻辑错误
    public static final int QXWZ_SDK_ERR_SERV_FAULT            = -506; ///< 与指定服务APN建联出现异常

    /** 错误码:认证失败 */
    public static final int QXWZ_SDK_ERR_AUTH_FAIL = -301;  ///< 认证失败(获取账号、秘钥失败，实际使用时应当由服务器返回的错误信息判断原因)
    /**
     * -302 is declared at the end of this block rather than in order, but it still belongs to the
     * -301 to -313 authentication range.
     */
    public static final int QXWZ_SDK_ERR_MANUAL_BIND_REQUIRED  = -303;    ///< 需要人工干涉才能绑定
    public static final int QXWZ_SDK_ERR_ACC_BEING_PROCESSED   = -304;    ///< 账号正在处理(获取到账密）
    public static final int QXWZ_SDK_ERR_UNMATCH_DID_DSK       = -305;    ///< 设备号和设备密钥不匹配
    public static final int QXWZ_SDK_ERR_DSK_NOT_EXIST         = -306;    ///< 设备密钥不存在或无效
    public static final int QXWZ_SDK_ERR_ACC_NOT_BIND          = -307;    ///< 账号尚未关联设备
    public static final int QXWZ_SDK_ERR_ACC_EXPIRED           = -308;    ///< 账号已过期(到期日准确说是超过到期日的第二天才能激活)
    public static final int QXWZ_SDK_ERR_ACC_NOT_ENOUGH        = -309;    ///< 账号可用定时时间已耗尽
    public static final int QXWZ_SDK_ERR_ACC_UNSUPPORT_OP      = -310;    ///< 帐户需续费，现阶段暂不支持续费激活
    public static final int QXWZ_SDK_ERR_INVAL_KEY             = -311;    ///< 非法的key(“post/queryAccount” 接口返回数据)
    public static final int QXWZ_SDK_ERR_ACC_INACTIVE          = -312;    ///< 账号尚未激活
    public static final int QXWZ_SDK_ERR_ACC_DUPLICATED        = -313;    ///< 账号注册重复
    public static final int QXWZ_SDK_ERR_NO_AVAIL_ACC          = -302;    ///< 无可用账号(观察状态码判断原因)

        /** 错误码:接口调用失败 */
    public static final int QXWZ_SDK_ERR_CALL_API_FAIL         = -401; ///< 接口调用失败(实际使用时应当由服务器返回的错误信息判断原因)
    /**
     * The API block holds only -401 and -402.
     */
    public static final int QXWZ_SDK_ERR_INVAL_API_RESP        = -402;///< 接口响应非法(观察状态码判断原因)

    /** 错误码：获取执行策略服务 */
    public static final int QXWZ_SDK_ERR_NO_STRATEGY_FOUND     = -801; ///< 没找到设备对应的执行策略
    /**
     * The strategy block holds only -801 and -802.
     */
    public static final int QXWZ_SDK_ERR_DSK_CHECK_FAIL        = -802; ///< 设备密钥校验失败

    /** 错误码：算法 */
    public static final int QXWZ_SDK_ERR_ALG_INST_FAIL         = -701; ///< 算法安装失败
    public static final int QXWZ_SDK_ERR_ALG_UNINST_FAIL       = -702; ///< 算法卸载失败
    public static final int QXWZ_SDK_ERR_ALG_START_FAIL        = -703; ///< 算法启动失败
    public static final int QXWZ_SDK_ERR_ALG_STOP_FAIL         = -704; ///< 算法停止失败
    public static final int QXWZ_SDK_ERR_ALG_DECRYPT_FAIL      = -705; ///< 算法解密失败
    /**
     * -700 has no comment of its own and sits at the base of the -70x algorithm range, even though
     * its name uses the DEC prefix of the -60x decoding block.
     */
    public static final int QXWZ_SDK_ERR_DEC_UNKNOWN           = -700;

    /** 错误码：差分数据解码 */
    public static final int QXWZ_SDK_ERR_DEC_INIT_FAIL         = -601; ///< 数据解码初始化失败
    /**
     * Decoding errors run without gaps from -601 to -607.
     */
    public static final int QXWZ_SDK_ERR_DEC_INVALID_DATA      = -602; ///< 非法差分数据
    public static final int QXWZ_SDK_ERR_DEC_DECODE_FAIL       = -603; ///< 差分数据解码失败
    public static final int QXWZ_SDK_ERR_DEC_CRC_CHECK_FAIL    = -604; ///< 差分数据CRC校验失败
    public static final int QXWZ_SDK_ERR_DEC_DECRYPT_FAIL      = -605; ///< 差分数据解密失败
    public static final int QXWZ_SDK_ERR_DEC_XOR_CHECK_FAIL    = -606; ///< 差分数据异或校验失败
    public static final int QXWZ_SDK_ERR_DEC_INTERNAL_ERR      = -607; ///< 内部逻辑错误

    /** 错误码： 差分时效设置 */
    public static final int QXWZ_SDK_ERR_DD_INTERVAL_TIMEOUT       = -901; ///< 接口调用超时或失败
    /**
     * These differential-interval errors mirror the status QXWZ_SDK_STAT_DD_INTERVAL_SUCC (901) in
     * sign, so 901 reports success and -901 to -905 report failure of the same operation.
     */
    public static final int QXWZ_SDK_ERR_DD_INTERVAL_NOT_SUPPORT   = -902; ///< 设备不支持该功能
    public static final int QXWZ_SDK_ERR_DD_INTERVAL_SET_FAIL      = -903; ///< 设备返回错误设置失败
    public static final int QXWZ_SDK_ERR_DD_INTERVAL_OUT_OF_RANGE  = -904; ///< 差分时效参数值无效
    public static final int QXWZ_SDK_ERR_DD_INTERVAL_INTERNAL_ERR  = -905; ///< 内部逻辑错误

    public static final int QXWZ_SDK_ERR_UNKNOWN = -999;              ///< 未知错误

    //定位能力激活方式
    public static final int QXWZ_SDK_CAP_ACT_METHOD_AUTO       = 0;   ///< 自动激活
    /**
     * Activation methods 0 to 2 share their numbers with QX status 0 and with the capability
     * states, so they must only be compared against values known to be activation methods.
     */
    public static final int QXWZ_SDK_CAP_ACT_METHOD_MANUAL     = 1;   ///< 手动激活
    public static final int QXWZ_SDK_CAP_ACT_METHOD_TERMINAL   = 2;   ///< 终端上激活


    /**
     * The capability states use 0 to 3 and then jump to 9, so code must not treat them as a
     * contiguous range.
     */
    public static final int QXWZ_SDK_CAP_STATE_INSERVICE        = 0;   ///< 服务
    public static final int QXWZ_SDK_CAP_STATE_INACTIVE         = 1;   ///< 未激活
    public static final int QXWZ_SDK_CAP_STATE_SUSPENDED        = 2;   ///< 暂停
    public static final int QXWZ_SDK_CAP_STATE_EXPIRED          = 3;   ///< 已过期
    public static final int QXWZ_SDK_CAP_STATE_DISABLED         = 9;   ///< 本地异常

    /**
     * Each capability ID is a distinct single bit from 0x01 to 0x40, seven in all, so several can
     * be OR-ed into one mask and tested again with AND; for example, 0x02 | 0x04 gives 0x06.
     */
    public static final int QXWZ_SDK_CAP_ID_EPH                 = 0x20;
    public static final int QXWZ_SDK_CAP_ID_LSSR                = 0x04;
    public static final int QXWZ_SDK_CAP_ID_NSSR                = 0x02;
    public static final int QXWZ_SDK_CAP_ID_PDR                 = 0x08;
    public static final int QXWZ_SDK_CAP_ID_VDR                 = 0x10;
    public static final int QXWZ_SDK_CAP_ID_NOSR                = 0x01;
    public static final int QXWZ_SDK_CAP_ID_QXSUPL              = 0x40;

}
