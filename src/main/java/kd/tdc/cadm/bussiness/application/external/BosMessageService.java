/*
 * Builds one bos_message row for each receiver user id and saves them all in one batch. Every row
 * carries the same template, entity, business key, nomination bill and link. The sender is the
 * current request user, and the send time is taken as each row is built.
 */
package kd.tdc.cadm.bussiness.application.external;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description:平台消息服务：按消息模板给接收人发送带链接的消息，每个接收人一条消息记录
 */
public class BosMessageService {
    private static final HRBaseServiceHelper MESSAGE_HELPER = new HRBaseServiceHelper("bos_message");

    public static void sendTemplateMessage(String contentUrl, List<Long> receiverUserIds, Long nominateId,
                                           String entityNumber, String templateNumber, Long bizPkId) {
        // An empty receiver list yields an empty array, and that empty array is what gets passed
        // to save.
        DynamicObject[] messages = receiverUserIds.stream().map(receiver -> {
            DynamicObject message = new DynamicObject(new DynamicObjectType("bos_message"));
            message.set("template", templateNumber);
            message.set("entity", entityNumber);
            message.set("bizpk", bizPkId);
            message.set("nominatebill", nominateId);
            message.set("contenturl", contentUrl);
            message.set("receiver", receiver);
            message.set("sender", RequestContext.get().getCurrUserId());
            message.set("sendtime", new Date());
            return message;
        }).toArray(DynamicObject[]::new);
        MESSAGE_HELPER.save(messages);
    }
}
