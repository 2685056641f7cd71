// Stand-in for the platform core's per-request store of uploaded files.
package org.prinevik.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

public class FileStore {

    private static final ThreadLocal<Map<String, MultipartFile>> files = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Collection<String>> errors = ThreadLocal.withInitial(ArrayList::new);

    /** The size limit of an upload in MB (setting "fileSizeLimit", 0 for none). */
    public static int getFileSizeLimit() {
        SetupManager setupManager = (SetupManager) org.prinevik.apps.app.service.AppUtil.getApplicationContext().getBean("setupManager");
        String limit = setupManager.getSettingValue("fileSizeLimit");
        return limit != null && !limit.isEmpty() ? Integer.parseInt(limit) : 0;
    }

    /** The file uploaded in the current multipart request under the name; one over the size limit goes to the error list instead. */
    public static MultipartFile getFile(String paramName) {
        if (!files.get().containsKey(paramName) && org.prinevik.workflow.util.WorkflowUtil.getHttpServletRequest() instanceof MultipartHttpServletRequest request) {
            MultipartFile file = request.getFile(paramName);
            int limit = getFileSizeLimit();
            if (file != null && limit > 0 && file.getSize() > limit * 1024L * 1024L) {
                errors.get().add(paramName);
                file = null;
            }
            files.get().put(paramName, file);
        }
        return files.get().get(paramName);
    }

    public static Collection<String> getFileErrorList() {
        return errors.get();
    }

    public static void clear() {
        files.remove();
        errors.remove();
    }
}
