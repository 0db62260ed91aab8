/*
 * Key names for the standard inventory field entity, which describes one balance row. The keys
 * identify the source bill, entry and type, the organization, material and lot, and where the
 * stock sits. They also cover owner and keeper types and states, configuration code and project.
 * Quantities come in base, ordinary and secondary units, each with total, reserved and available
 * fields.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 * The source bill and entry identifiers use the generic keys "id" and "entryid", not prefixed
 * names.
 */
public class StdInvFieldConst {
	//#region 实体编码定义
	public static final String ENTITY = "msmod_std_inv_field";
	//#endregion

	//#region 实体字段编码定义
	//源头余额单据
	public static final String SOURCE_BAL_OBJ = "source_bal_obj";
	//组织
	public static final String ORG = "org";
	//物料
	public static final String MATERIAL = "materiel";
	//源头余额单据id
	public static final String SOURCE_BAL_ID = "id";
	//源头单据分录ID
	public static final String SOURCE_BAL_ENTRY_ID = "entryid";
	//单据类型
	public static final String SOURCE_TYPE = "source_type";
	//计量单位
	public static final String BASE_UNIT = "baseunit";
	//数量
	public static final String BASE_QTY = "baseqty";
	//预留数量
	public static final String RESERVE_BASE_QTY = "reserve_base_qty";
	//可预留数量
	public static final String AVB_BASE_QTY = "avbbaseqty";
	//计量单位
	public static final String UNIT = "unit";
	//数量
	public static final String QTY = "qty";
	//预留数量
	public static final String RESERVE_QTY = "reserve_qty";
	//可预留数量
	public static final String AVB_QTY = "avbqty";
	//辅助单位
	public static final String UNIT_2_ND = "unit2nd";
	//辅助数量
	public static final String QTY_2_ND = "qty2nd";
	//辅助预留数量
	public static final String RESERVE_QTY_2_ND = "reserve_qty2nd";
	//可预留辅助数量
	public static final String AVB_QTY_2_ND = "avbqty2nd";
	//货主
	public static final String OWNER = "owner";
	//仓库
	public static final String WAREHOUSE = "warehouse";
	//仓位
	public static final String LOCATION = "location";
	//辅助属性
	public static final String AUXPTY = "auxpty";
	//单据号
	public static final String BILL_NO = "billnum";
	//批号
	public static final String LOT_NUM = "lotnum";
	//库存状态
	public static final String INV_STATUS = "invstatus";
	//库存类型
	public static final String INV_TYPE = "invtype";
	//货主类型
	public static final String OWNER_TYPE = "owner_type";
	//保管者类型
	public static final String KEEPER_TYPE = "keeper_type";
	//保管者
	public static final String KEEPER = "keeper";
	//产品配置号
	public static final String CONFIG_NO = "configuredcode";
	//保留项目余额中的项目
	public static final String PROJECT = "project";
	//#endregion
}
