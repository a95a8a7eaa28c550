/*
 * Lists notices as JSON on a single GET route, choosing between the real and the simulated notices
 * held by the notice service. Notices are sorted by their natural order and each is reduced to its
 * key, message and data before going under "notices"; any other route becomes NotFoundException.
 */
package com.norlelio.task.api.v2;

import com.norlelio.commons.util.CollectionUtils;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.models.Notice;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for API calls dealing with Task Notices.
 */
public class ApiV2NoticeController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2NoticeController.class);
    public static final String RESOURCE_ROUTE = "/notices";

    private final Map<String, Object> response = new LinkedHashMap<>();

    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Route the request
        if (request.routeMatches("GET /notices")) {
            listNotices(request);
        } else {
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    /**
     * Retrieves a sorted list of all Notices, or of the simulated Notices if
     * the "simulated" parameter is present.
     *
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     */
    protected void listNotices(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        LOGGER.info("{API v2} List Notices" + getOriginatorInfo(request));

        // Only the presence of the parameter matters, so ?simulated and ?simulated=false both
        // select the simulated list.
        boolean simulated = request.getParameters().containsKey("simulated");
        List<Notice> notices = simulated ? request.getNoticeService().getSimulatedNotices() : request.getNoticeService().getNotices();
        // sorted() with no comparator uses natural order, so it relies on Notice being Comparable
        // and throws ClassCastException otherwise.
        List<Map<String, Object>> serializedNotices = notices.stream()
            .sorted()
            .map(notice -> this.toJsonObject(notice)).collect(Collectors.toList());

        response.put("notices", serializedNotices);
        request.renderJson(200, response);
    }

    protected Map<String, Object> toJsonObject(Notice notice) {
        // Only these three fields of each notice are exposed in the reply.
        Map<String, Object> results = CollectionUtils.mapOf();
        results.put("key", notice.getKey());
        results.put("message", notice.getMessage());
        results.put("data", notice.getData());
        return results;
    }
}
