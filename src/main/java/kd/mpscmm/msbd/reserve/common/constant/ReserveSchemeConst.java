/*
 * Key names and option codes for the reserve scheme entity. The scheme keys name the requiring
 * bill, filters, the strategy entry and result handling. The RESULT_HANDLER codes are the strings
 * "1" to "6", and the shortfall outcomes are the letters "A" to "D", so both are compared as text.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class ReserveSchemeConst {
	//#region 实体编码定义
	public static final String ENTITY = "msmod_reserve_scheme";
	/**
	 * Has the same value as ReserveBillConst.BILLENTRY.
	 */
	public static final String DT = "billentry";
	//#endregion

	//#region 实体字段编码定义
	public static final String CREATE_ORG = "create_org";
	public static final String DATA_SOURCE = "data_source";
	public static final String REQUIRE_BILL = "require_bill";
	public static final String RESERVE_BILL = "reservebill";
	public static final String RESERVE_FILTER = "req_reserve_filter";
	public static final String RESERVE_FILTER_VALUE = "req_filter_value";
	public static final String RESERVE_FILTER_TAG = "reservefilter_tag";
	public static final String DATA_STATUS = "datastatus";
	public static final String STRATEGY_FILTER = "strategyfilter";
	public static final String AUTO_RESERVE = "auto_reserve";
	public static final String STRATEGY_ENTRY = "strategy_entry";
	public static final String STRATEGY = "strategy";
	public static final String STRATEGY_DESC = "strategy_desc";
	public static final String STRATEGY_SEQ = "strategy_seq";
	/**
	 * The field under this key holds one of the RESULT_HANDLER_ codes below.
	 */
	public static final String RESULT_HANDLER = "result_handler";
	//余缺处理
	public static final String SUP_DIFF = "supdiff";
	//#endregion

	//#region 静态常量
	//余缺处理常量
	public static final String RESULT_HANDLER_1 = "1";//现货不足不预留
	public static final String RESULT_HANDLER_2 = "2";//现货预留，在途不预留
	public static final String RESULT_HANDLER_3 = "3";//现货预留，在途预留
	public static final String RESULT_HANDLER_4 = "4";//现货不足预留，在途预留
	public static final String RESULT_HANDLER_5 = "5";//部分预留
	/**
	 * Code "6" is the custom case, and the two plugin keys that follow go with it.
	 */
	public static final String RESULT_HANDLER_6 = "6";//自定义预留（插件）
	public static final String RESULT_HANDLER_PLUGIN = "result_plugin";
	public static final String CUSTOM_RESULT_PLUGIN = "custom_result_plugin";

	//策略结果方案：
	public static final String DIFF_MSG_NORESERVE = "A";//自定义结果：不预留+提示
	/**
	 * The letter codes pair whether to reserve with whether to show a message; only "D" stops the
	 * operation.
	 */
	public static final String DIFF_NOMSG_RESERVE = "B";//自定义结果：预留+不提示
	public static final String DIFF_MSG_RESERVE = "C";//自定义结果：预留+提示
	public static final String DIFF_MSG_OPFAIL = "D";//自定义结果：报错阻断
	//是否聚合
	public static final String AGGREGATE = "aggregate";
	//排序组件
	public static final String SORTENTRY="sort_entry";
	/**
	 * Has the same value as ReserveRuleConst.SORT_FIELD.
	 */
	public static final String SORTFIELD="sort_field";
	//#endregion
}
