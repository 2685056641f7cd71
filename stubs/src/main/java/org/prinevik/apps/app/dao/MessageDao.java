// Stand-in for the platform core's app message DAO (bean "messageDao"): messages kept in memory.
package org.prinevik.apps.app.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.Message;
import org.prinevik.commons.util.PagedList;

public class MessageDao {

    private final List<Message> messages = new CopyOnWriteArrayList<Message>();

    public void add(Message message) {
        messages.add(message);
    }

    /** The app's messages in the locale whose key contains the filter text, sorted and paged. */
    public Collection<Message> getMessageList(String filterString, String locale, AppDefinition appDef, String sort, Boolean desc, Integer start, Integer rows) {
        Collection<Message> result = new ArrayList<Message>();
        for (Message m : messages) {
            if ((filterString == null || m.getMessageKey().contains(filterString)) && (locale == null || locale.equals(m.getLocale()))
                    && appDef != null && m.getAppDefinition() != null && appDef.getAppId().equals(m.getAppDefinition().getAppId())
                    && appDef.getVersion().equals(m.getAppDefinition().getVersion())) {
                result.add(m);
            }
        }
        return new PagedList<Message>(true, result, sort, desc, start, rows, null);
    }
}
