/* Stand-in for the platform: the view of a report page. Notifications are kept for the host to show. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PageCache;

public class IReportView {

    private final String pageId;

    private final String entityId;

    private final FormShowParameter formShowParameter;

    private final Map<Class<?>, Object> services = new HashMap<>();

    private final List<String> notifications = new ArrayList<>();

    private int progress;

    public IReportView(String pageId, String entityId, FormShowParameter formShowParameter) {
        this.pageId = pageId;
        this.entityId = entityId;
        this.formShowParameter = formShowParameter;
    }

    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return entityId;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getServiceAppId(String pageId) {
        return formShowParameter.getServiceAppId();
    }

    public PageCache getPageCache() {
        return new PageCache(pageId);
    }

    public IDataModel getModel() {
        return () -> new MainEntityType(entityId);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    public void putService(Class<?> type, Object service) {
        services.put(type, service);
    }

    public void showTipNotification(String message) {
        notifications.add(message);
    }

    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
