/*
 * Key names for the reserve record entity and its fields. A record ties a requiring bill, its
 * entry and sequence to a balance source and entry. It also holds quantities in base, ordinary and
 * secondary units, each paired with a released counterpart, along with the scheme, creator and
 * reservation type flags.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class ReserveRecordConst {
	//#region 实体编码定义
	public static final String ENTITY = "msmod_reserve_record";
	//#endregion
	
	//#region 实体字段编码定义
	public static final String BILL_OBJ = "bill_obj";
	public static final String BILL_NO = "bill_no";
	public static final String BILL_SOURCE = "bill_source";
	public static final String BILL_ID = "bill_id";
	public static final String ENTRY_NAME = "entry_name";
	public static final String BILL_ENTRY_SEQ = "billentry_seq";
	public static final String BILL_ENTRY_ID = "billentry_id";
	/**
	 * The bal_ fields describe the balance row the reservation draws on, alongside the bill_
	 * fields for the requiring side.
	 */
	public static final String BAL_OBJ = "bal_obj";
	public static final String BAL_ID = "bal_id";
	public static final String BAL_ENTRY_ID = "bal_entryid";
	/**
	 * The stored keys "s_entryseq" and "s_billnum" do not follow the constant names, so a search
	 * for these fields must use the string values.
	 */
	public static final String BAL_ENTRY_SEQ = "s_entryseq";
	public static final String BAL_BILL_NO = "s_billnum";
	public static final String BASE_UNIT = "base_unit";
	public static final String BASE_QTY = "base_qty";
	/**
	 * Each reserved quantity field has a release_ partner with the same unit, for base, ordinary
	 * and secondary quantities.
	 */
	public static final String RELEASE_BASE_QTY = "release_base_qty";
	public static final String UNIT = "unit";
	public static final String QTY = "qty";
	public static final String RELEASE_QTY = "release_qty";
	public static final String UNIT_2_ND = "unit2nd";
	public static final String QTY_2_ND = "qty2nd";
	public static final String RELEASE_QTY_2_ND = "release_qty2nd";
	public static final String RESERVE_SCHEME = "reserve_scheme";
	public static final String BAL_SOURCE = "bal_source";
	public static final String CREATE_DATE = "create_date";
	public static final String CREATER = "creater";
	public static final String RESERVE_PRC_TYPE = "reserveprctype";
	public static final String RESERVE_OBJ_TYPE = "reserveobjtype";
	public static final String RESERVE_OBJ = "reserveobj";
	public static final String RESERVE_RESERVEMETHOD = "reservemethod";
	public static final String ISPREDICT = "ispredict";
	public static final String ISWEAK = "isweak";
	/**
	 * The key is spelled "s_materiel" here and "materiel" in StdInvFieldConst, so the spelling
	 * must be kept as it stands.
	 */
	public static final String S_MATERIEL ="s_materiel";
	public static final String S_ORG = "s_org";
	public static final String AGGREGATE_ID = "aggregateid";
	//#endregion
}
