/*
 * String keys and fixed codes used by the reservation code. They cover the reserve bill entity and
 * its entry, the bill's fields, and a decimal upper bound. They also cover the lot-status and
 * system-parameter codes, material shelf-life settings and inventory location fields. Every member
 * is public static final, so callers share one spelling of each key, and changing a value changes
 * the key that every caller reads or writes.
 */
package kd.mpscmm.msbd.reserve.common.constant;

import java.math.BigDecimal;

/**
 * Holds constants only and has no instance state; the values are grouped by the region markers.
 */
public class ReserveBillConst {
	//#region 实体编码定义
	public static final String ENTITY = "msmod_reservebill";
	/**
	 * Has the same value as ReserveSchemeConst.DT, so both constants name the same entry key.
	 */
	public static final String BILLENTRY = "billentry";
	//#endregion

	//#region 实体字段编码定义
	public static final String RESERVEOBJ_TYPE = "reserveobjtype";
	public static final String RESERVEOBJ = "reserveobj";
	public static final String RESERVEMETHOD = "reservemethod";
	public static final String MATERIAL = "material";
	public static final String CONFIGUREDCODE = "configuredcode";
	public static final String ENABLESHELFLIFEMGR = "enableshelflifemgr";
	public static final String PRODUCEDATE = "producedate";
	public static final String EXPIRYDATE = "expirydate";
	public static final String INVENTORYUNIT = "inventoryunit";
	public static final String BASEUNIT = "baseunit";
	public static final String BASEQTY = "baseqty";
	public static final String UNIT = "unit";
	public static final String QTY = "qty";
	public static final String UNIT2ND = "unit2nd";
	public static final String QTYUNIT2ND = "qtyunit2nd";
	public static final String AUXPTY = "auxpty";
	public static final String LOTNUMBER = "lotnumber";
	public static final String CREATE_DATE = "create_date";
	public static final String MASTERID = "masterid";
	public static final String ENABLELOT = "enablelot";
	public static final String LOT = "lot";
	public static final String PRECISION = "precision";
	public static final String PRECISIONACCOUNT = "precisionaccount";
	//#endregion

	//#region 静态常量
	public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999.99");
	public static final String AUXPTYUNIT = "auxptyunit";
	public static final String UNITCONVERTDIR = "unitconvertdir";
	/**
	 * Deprecated, so any use of this key gives a compile-time warning, but its value is still
	 * "unit2ndrate".
	 */
	@Deprecated
	public static final String CACHE_UNIT2NDRATE = "unit2ndrate";//转化率缓存key

	//批号状态“生效”
	public static final String LOTSTATUS_ENABLE = "A";
	//系统参数表单标识
	public static final String ENTITY_SCMC_PARAM = "sbs_scmcapplevelparam";
	//系统参数启用批号主档参数编码
	public static final String ENABLE_LOT_MAIN_FILE = "INV0003";
	//使用
	public static final String ENABLE = "enable";
	//选择批号表单标识
	public static final String SELECTLOT = "msmod_selectlot";
	//单据编号
	public static final String BILLNO = "billno";
	//行号
	public static final String  SEQ = "seq";
	//编码
	public static final String NUMBER = "number";

	//物料属性
	public static final String SHELFLIFEUNIT = "shelflifeunit";
	public static final String SHELFLIFE = "shelflife";
	public static final String CALCULATIONFORENDDATE ="calculationforenddate";
    public static final String DAYNUMBER = "daynumber";
	/**
	 * The three shelf-life units are lowercase codes, so a comparison with String.equals must use
	 * the same case.
	 */
	public static final String SHELFLIFE_DATEUNIT_DAY = "day";
	public static final String SHELFLIFE_DATEUNIT_MONTH = "month";
	public static final String SHELFLIFE_DATEUNIT_YEAR = "year";
	/**
	 * The end-date rule codes are the strings "0", "1" and "2", not numbers, so they are compared
	 * as text.
	 */
	public static final String CALFORENDDATERULE_0 ="0";
	public static final String CALFORENDDATERULE_1 ="1";
	public static final String CALFORENDDATERULE_2 ="2";

	/**
	 * 库存相关
	 */
	//仓库
	public static final String WAREHOUSE = "warehouse";
	//仓位
	public static final String LOCATION = "location";
	//是否启用仓位
	public static final String ISOPENLOCATION = "isopenlocation";
	//组织
	public static final String ORG = "org";
	//库存组织
	public static final String INVORG = "invorg";
	//物料信息页签
	public static final String ENTRYENTITY = "entryentity";
	//预留记录id
	public static final String ID = "id";
	//#endregion
}
