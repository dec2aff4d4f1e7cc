/*
 * Persists license log messages taken from a message queue, choosing a branch by the runtime type
 * of the message body. A LicenseSyncLog becomes one lic_licensesynclog header row plus
 * lic_licensesyncdetail rows, and both are saved inside a single transaction. A List is read as
 * LicenseAssignLog entries that become lic_assignlog rows. A LicenseCheckLog becomes one
 * lic_licchecklog row that carries its details as entryentity rows. Any other body is logged and
 * discarded through the acker, and the string constants are the property keys shared by the header
 * and detail entities.
 */
package kd.bos.license.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.bean.LicenseCheckLog;
import kd.bos.license.bean.LicenseCheckLogDetail;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class LicConsumer implements MessageConsumer {
	private static final Log logger = LogFactory.getLog(LicConsumer.class);
	private final static String ENTITY_LICENSESYNCLOG = "lic_licensesynclog";
	private final static String ENTITY_LICENSESYNCDETAIL = "lic_licensesyncdetail";

	private final static String ID = "id";
	private final static String PROPERTY_OP = "operation";
	private final static String PROPERTY_DESCRIPTION = "description";
	private final static String PROPERTY_OPERATE_DATE = "operatedate";
	private final static String PROPERTY_OPERATOR = "operator";
	private final static String PROPERTY_ISSUCCESS = "success";
	private final static String PROPERTY_COMPARE = "compare";
	private final static String PROPERTY_PHONE = "phone";
	private final static String PROPERTY_EMAIL = "email";
	/**
	 * Holds the same key as PROPERTY_ISSUCCESS: the header row uses that constant and the detail
	 * rows use this one.
	 */
	private final static String PROPERTY_SUCCESS = "success";
    private final static String PROPERTY_REASON = "reason";
	private final static String PROPERTY_LOGTYPE = "logtype";
	private final static String PROPERTY_TASKID = "taskid";
	private final static String PROPERTY_USER = "user";

	@Override
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
		if (body instanceof LicenseSyncLog) {
			LicenseSyncLog log = (LicenseSyncLog) body;
			DynamicObject syncLogObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_LICENSESYNCLOG);
			String operation = log.getOperation();
			String description = log.getDescription();
			Date operationDate = log.getOperationDate();
			Long operator = log.getOperator();
			boolean success = log.isSuccess();
			String compare = log.getCompare();
			Long pkId = log.getPkId();
			logger.info(new StringBuilder().append("operation").append(":").append(operation).append(",")
					.append("description").append(":").append(description).append(",").append("operatedate").append(":")
					.append(operationDate).append(",").append("operator").append(":").append(operator)
					.append("success").append(":").append(success).append("compare").append(":").append(compare)
					.append("id").append(":").append(pkId).toString());
			// The id is set only when the sender supplies a pkId; otherwise the header's key is
			// left to the object and the save, and the detail rows read it back through
			// getPkValue.
			if (null != pkId) {
				syncLogObj.set(ID, pkId);
			}
			syncLogObj.set(PROPERTY_OP, operation);
			syncLogObj.set(PROPERTY_DESCRIPTION, description);
			syncLogObj.set(PROPERTY_OPERATE_DATE, operationDate);
			syncLogObj.set(PROPERTY_OPERATOR, operator);
			// Success is stored as the string "1" or "0" rather than a boolean, so true becomes
			// "1"; the detail rows use the same encoding.
			syncLogObj.set(PROPERTY_ISSUCCESS,success ? "1": "0");
			syncLogObj.set(PROPERTY_COMPARE, compare);
			Map<String, Long> param = new HashMap<>(2);
			// The lic_sync_license event is fired with the JSON of an empty map, before the
			// transaction opens, so it is sent whether or not the saves below succeed.
			EventServiceHelper.triggerEventSubscribe("lic_sync_license", SerializationUtils.toJsonString(param));
			DynamicObject[] dataEntities = { syncLogObj };
			// The header and detail saves share this handle, so markRollback in the catch undoes
			// both of them together.
			try (TXHandle txHandle = TX.required()) {
				try {
					// The header is saved first so that its primary key exists when each detail
					// row copies it into taskid.
					SaveServiceHelper.save(dataEntities);
					List<LicenseSyncDetailLog> detailLogs = log.getLogs();
					if (detailLogs != null && !detailLogs.isEmpty()) {
						DynamicObject[] dynamicObjects = new DynamicObject[detailLogs.size()];
						int index = 0;
						for (LicenseSyncDetailLog detailLog : detailLogs) {
							DynamicObject dynamicObject = BusinessDataServiceHelper
									.newDynamicObject(ENTITY_LICENSESYNCDETAIL);
							dynamicObject.set(PROPERTY_USER, detailLog.getUser());
							dynamicObject.set(PROPERTY_PHONE, detailLog.getPhone());
							dynamicObject.set(PROPERTY_EMAIL, detailLog.getEmail());
							dynamicObject.set(PROPERTY_SUCCESS, detailLog.isSuccess() ? "1" : "0");
							dynamicObject.set(PROPERTY_REASON, detailLog.getReason());
							dynamicObject.set(PROPERTY_OP, detailLog.getOperation());
							dynamicObject.set(PROPERTY_DESCRIPTION, detailLog.getDescription());
							dynamicObject.set(PROPERTY_LOGTYPE, detailLog.getLogType());
							// Links each detail to its header; with a header key of 1001, every
							// detail row gets taskid 1001.
							dynamicObject.set(PROPERTY_TASKID, syncLogObj.getPkValue());
							dynamicObjects[index++] = dynamicObject;
						}
						SaveServiceHelper.save(dynamicObjects);
						logger.info("LicConsumer.onMessage, save LicenseSyncLog success");
						// The acknowledgement is sent only after both the header save and the
						// detail save have returned.
						acker.ack(messageId);
					}
				} catch (Exception ex) {
					// Any exception from the saves marks the transaction for rollback and discards
					// the message through the acker.
					txHandle.markRollback();
					logger.info("LicConsumer.onMessage, 保存许可日志出错: " + ex.getMessage());
					acker.discard(messageId);
				}
			}
		} else if (body instanceof List) {
			// The cast is unchecked, so each element's type is tested only when the loop reads it
			// as a LicenseAssignLog.
			List<LicenseAssignLog> assignLogs = (List<LicenseAssignLog>) body;
			List<DynamicObject> licenseAssignLogObjs = new ArrayList<>(assignLogs.size());
			DynamicObject dynamicObject;
			Long userID;
			Long groupID;
			boolean status;
			for (LicenseAssignLog licenseAssignLog : assignLogs) {
				dynamicObject = BusinessDataServiceHelper.newDynamicObject("lic_assignlog");
				userID = licenseAssignLog.getAssignUserID();
				groupID = licenseAssignLog.getGroupID();
				status = licenseAssignLog.isStatus();
				// For each entry with status true, an event is fired with JSON of the form
				// {"userId":…, "groupId":…}. These events go out one by one inside the loop,
				// before the batch save.
				if (status) {
					Map<String, Long> param = new HashMap<>(2);
					param.put("userId", userID);
					param.put("groupId", groupID);
					EventServiceHelper.triggerEventSubscribe("lic_userlicensegroup_add", SerializationUtils.toJsonString(param));
				}
				dynamicObject.set("opuser", licenseAssignLog.getUserID());
				dynamicObject.set("optime", licenseAssignLog.getOpTime());
				dynamicObject.set("assignuser", userID);
				dynamicObject.set("group", groupID);
				dynamicObject.set("status", status);
				dynamicObject.set("description", licenseAssignLog.getOpDescription());
				dynamicObject.set("operate", licenseAssignLog.getOperate());
				dynamicObject.set("operatetype", licenseAssignLog.getOperateType());
				licenseAssignLogObjs.add(dynamicObject);
			}
			// Every assignment row built in the loop is saved in one call.
			SaveServiceHelper.save(licenseAssignLogObjs.toArray(new DynamicObject[0]));
			logger.info("LicConsumer.onMessage, save LicenseAssignLog success");
		} else if (body instanceof LicenseCheckLog) {
			LicenseCheckLog licenseCheckLog = (LicenseCheckLog) body;
			// The object is built straight from the cached entity type, and its id is taken from
			// the message rather than generated here.
			DynamicObject licenseCheckLogObj = new DynamicObject(
					EntityMetadataCache.getDataEntityType("lic_licchecklog"));
			licenseCheckLogObj.set("id", licenseCheckLog.getId());
			licenseCheckLogObj.set("traceid", licenseCheckLog.getTraceID());
			licenseCheckLogObj.set("checktime", licenseCheckLog.getCheckTime());
			licenseCheckLogObj.set("user", licenseCheckLog.getCheckUserID());
			licenseCheckLogObj.set("bizapp", licenseCheckLog.getBizAppId());
			licenseCheckLogObj.set("bizobject", licenseCheckLog.getBizObjId());
			licenseCheckLogObj.set("cancelmessage", licenseCheckLog.getCancelMessage());
			// Each detail becomes a row of the collection's own type, so the single save at the
			// end stores the header and its entries together.
			DynamicObjectCollection doc = licenseCheckLogObj.getDynamicObjectCollection("entryentity");
			DynamicObject logObj;
			DynamicObjectType docType = doc.getDynamicObjectType();
			// The details come as a Set, so the order of entryentity rows follows the set's
			// iteration order.
			Set<LicenseCheckLogDetail> logs = licenseCheckLog.getLogs();
			for (LicenseCheckLogDetail log : logs) {
				logObj = new DynamicObject(docType);
				logObj.set("message", log.getMessage());
				logObj.set("level", log.getLevel());
				doc.add(logObj);
			}
			SaveServiceHelper.save(new DynamicObject[] { licenseCheckLogObj });
		} else {
			// Bodies of any other type are logged as not being log data and are discarded.
			logger.info("LicConsumer.onMessage, 传入参数类型不是日志信息。");
			acker.discard(messageId);
		}
	}
}
