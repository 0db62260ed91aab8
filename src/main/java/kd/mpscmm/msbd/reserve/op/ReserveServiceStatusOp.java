/*
 * An enable/disable operation plugin for reserve service configurations. After the transaction, it
 * collects the ids of the changed configurations and looks up their distinct group and bill object
 * number pairs. For each pair it queries the configurations whose enable field is "1". If there
 * are none, it deletes the bos_opbizruleset rows for that pair. Otherwise it loads the ruleset, or
 * creates a new one, and rebuilds its entries as the union of those configurations' operation
 * keys, then saves it.
 */
package kd.mpscmm.msbd.reserve.op;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.validator.ReserveReplaceServiceSaveValidator;
import kd.mpscmm.msbd.reserve.validator.ReserveServiceStatusValidator;

/**
 * 单据服务配置-启用、禁用
 *
 */
public class ReserveServiceStatusOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(ReserveServiceStatusOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new ReserveServiceStatusValidator());
		e.getValidators().add(new ReserveReplaceServiceSaveValidator());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Several changed configurations can share the same pair, so the pairs are gathered into a
		// set. Each pair is then rebuilt once.
		Set<Long> cfgIdSet = new HashSet<>(8);
		for (DynamicObject dataEntity : dataEntities) {
			cfgIdSet.add(dataEntity.getLong("id"));
		}
		// 当单据配置启用、禁用的时候，对相同的【业务服务号码，单据标识】下的单据服务配置的操作业务规则集合去重，并更新业务服务下的操作业务，没有配置的则直接删除该操作业务规则集合数据
		QFilter cfgFilter = new QFilter("id", QCP.in, cfgIdSet);
		DynamicObjectCollection selectCfg =
				QueryServiceHelper.query("msmod_reserve_service_cfg", "group.number,billobject.number",
						cfgFilter.toArray());
		Set<String> serviceBillSet = new HashSet<>(16);
		for (DynamicObject cfg : selectCfg) {
			StringBuilder sb = new StringBuilder();
			// The pair is joined with a comma and split again below. This round trip relies on
			// neither number containing a comma.
			sb.append(cfg.getString("group.number")).append(",").append(cfg.getString("billobject.number"));
			serviceBillSet.add(sb.toString());
		}
		// 判断相同单据数据范围下是否还有单据配置
		for (String str : serviceBillSet) {
			String[] cfgArray = str.split(",");
			String serviceNumber = cfgArray[0];
			String billNo = cfgArray[1];
			QFilter allCfgFilter = new QFilter("enable", QCP.equals, "1");
			allCfgFilter = allCfgFilter.and("group.number", QCP.equals, serviceNumber);
			allCfgFilter = allCfgFilter.and("billobject.number", QCP.equals, billNo);
			// The query covers every enabled configuration for the pair, not only the ones in this
			// operation, so the rebuilt rules reflect all of them.
			DynamicObjectCollection serviceCol =
					QueryServiceHelper.query("msmod_reserve_service_cfg", "group.number,billobject.number,billoperation",
							allCfgFilter.toArray());
			// When no enabled configuration remains, for example after the last one is disabled,
			// the rule set for the pair is removed entirely.
			if (serviceCol.size() == 0) {
				// 删除对应的单据服务
				QFilter delFilter = new QFilter("opbizrule", QCP.equals, serviceNumber)
						.and("objecttype", QCP.equals, billNo);
				DeleteServiceHelper.delete("bos_opbizruleset", delFilter.toArray());
			} else {
				// 更新单据规则集
				QFilter filter = new QFilter("opbizrule", QCP.equals, serviceNumber)
						.and("objecttype", QCP.equals, billNo);
				DynamicObject opBiz =
						BusinessDataServiceHelper.loadSingle("bos_opbizruleset", filter.toArray());
				// 规则不存在创建新的
				if (opBiz == null) {
					opBiz = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
					opBiz.set("enabled", "1");
				}
				// 声明集合，保存多选操作key
				Set<String> opValSet = new HashSet<>(8);
				// The keys are merged across configurations. For example, "save,submit" and
				// "submit,audit" give {save, submit, audit}.
				for (DynamicObject serviceCfg : serviceCol) {
					String[] opArray = serviceCfg.getString("billoperation").split(",");
					for (String op : opArray) {
						if (StringUtils.isNotEmpty(op)) {
							opValSet.add(op);
						}
					}
				}
				DynamicObjectCollection entryEntity = opBiz.getDynamicObjectCollection("entryentity");
				// 新增分录
				entryEntity.clear();
				for (String opVal : opValSet) {
					DynamicObject op = entryEntity.addNew();
					op.set("operationkey", opVal);
				}
				// These values are required for a newly created object, and they are the same
				// values for a loaded one, so the filter keys stay consistent.
				opBiz.set("opbizrule", serviceNumber);
				opBiz.set("objecttype", billNo);
				// Each pair is saved with its own call, inside the loop.
				SaveServiceHelper.save(new DynamicObject[]{opBiz});
			}

		}
	}
}
