/*
 * A save operation plugin for reserve service configurations. It registers two save validators on
 * the operation. After the operation's transaction, it processes each saved configuration
 * separately. For each one it reads the group number, the bill object number and the set of
 * distinct operation keys taken from the comma-separated billoperation text. It passes these, with
 * the configuration id when present, to ReserveServiceCfgHelper.updateOpBizInfo, making one call
 * per entity.
 */
package kd.mpscmm.msbd.reserve.op;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.business.helper.ReserveServiceCfgHelper;
import kd.mpscmm.msbd.reserve.validator.ReserveReplaceServiceSaveValidator;
import kd.mpscmm.msbd.reserve.validator.ReserveServiceSaveValidator;

/**
 * 单据服务配置-保存单据
 *
 */
public class ReserveServiceSaveOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(ReserveServiceSaveOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Both validators are added after the base registrations and run before the save is
		// committed.
		e.getValidators().add(new ReserveServiceSaveValidator());
		e.getValidators().add(new ReserveReplaceServiceSaveValidator());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Each entity of the operation is read. Its group, billobject and billoperation must be
		// set, or the getString calls throw.
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObject serviceGroup = dataEntity.getDynamicObject("group");
			String serviceNumber = serviceGroup.getString("number");
			DynamicObject dynamicObject = dataEntity.getDynamicObject("billobject");
			String billNo = dynamicObject.getString("number");
			String billOp = dataEntity.getString("billoperation");
			// Empty pieces are dropped and repeats collapse in the set. For example,
			// "save,,submit,save" yields {save, submit}.
			String[] opValues = billOp.split(",");
			// 声明集合，保存多选操作key
			Set<String> opValSet = new HashSet<>(8);
			for (String value : opValues) {
				if (StringUtils.isNotEmpty(value)) {
					opValSet.add(value);
				}
			}
			// 更新操作业务规则
			List<Long> serviceIdList = new ArrayList<>(8);
			// When the entity has no id, an empty list is passed to the helper instead of a null.
			if (dataEntity.get("id") != null) {
				serviceIdList.add(dataEntity.getLong("id"));
			}
			ReserveServiceCfgHelper.updateOpBizInfo(serviceIdList, serviceNumber, billNo, opValSet);
		}
	}
}
