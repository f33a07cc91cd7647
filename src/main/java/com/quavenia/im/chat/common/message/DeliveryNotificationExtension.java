/*
 * Builds the outgoing delivery-notification element in namespace jx:message:receipt, with optional
 * id and status children filled from the two setters. DeliveryNotificationExtensionProvider reads
 * the same shape back.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public final class DeliveryNotificationExtension implements ExtensionElement{

    private String receiptId;
    private String receiptStatus;
    public final void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public final void setReceiptStatus(String receiptStatus) {
        this.receiptStatus = receiptStatus;
    }

    @Override
    public final String getElementName() {
        return "delivery-notification";
    }

    @Override
    public final String getNamespace() {
        return "jx:message:receipt";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // optElement writes a child only when its value is non-null, so an unset id or status is
        // left out rather than written empty.
        xml.optElement("id", this.receiptId);
        xml.optElement("status", this.receiptStatus);
        xml.closeElement(this.getElementName());
        return xml;
    }
}
