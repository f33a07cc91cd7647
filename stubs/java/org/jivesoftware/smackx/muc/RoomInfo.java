/*
 * Stand-in for Smack 4.1.9's RoomInfo (smack-extensions), replaced whole to add isPublic(); it
 * keeps the members the SDK and Smack's MultiUserChatManager call.
 */
package org.jivesoftware.smackx.muc;

import java.util.List;

import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * A room's disco#info: its identity name, features and the muc#roominfo form.
 */
public class RoomInfo {
    private final DiscoverInfo info;
    private final Form form;

    RoomInfo(DiscoverInfo info) {
        this.info = info;
        this.form = Form.getFormFrom(info);
    }

    public String getName() {
        List<DiscoverInfo.Identity> identities = info.getIdentities();
        return identities.isEmpty() ? "" : identities.get(0).getName();
    }

    public String getDescription() {
        return field("muc#roominfo_description");
    }

    public String getSubject() {
        return field("muc#roominfo_subject");
    }

    public boolean isPublic() {
        return info.containsFeature("muc_public");
    }

    public boolean isMembersOnly() {
        return info.containsFeature("muc_membersonly");
    }

    public Form getForm() {
        return form;
    }

    // first value of a form field, "" when absent
    private String field(String name) {
        FormField f = form == null ? null : form.getField(name);
        return f == null || f.getValues().isEmpty() ? "" : f.getValues().get(0);
    }
}
