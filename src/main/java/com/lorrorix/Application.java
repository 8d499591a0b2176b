/*
 * Runs a posted flow: the body's data becomes the shared ProcessContent data, and each step, in
 * order, gets that same content with its own config, so a later step reads what earlier steps put
 * there. The answer is that data after the last step. Any BizException stops the flow and becomes
 * a 400 answer through the handler below, whether a step throws it or the step name is unknown.
 */
package com.lorrorix;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The back end, and its flow runner: POST /process with {"steps": [...], "data": {...}} runs each
 * step, found by its "process" name, on the data, and answers the data.
 */
@SpringBootApplication
@RestController
public class Application {

    /**
     * Every IProcess bean; a step runs the first one in this list whose name equals its "process"
     * value.
     */
    @Resource
    private List<IProcess> processList;

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @PostMapping("/process")
    public JSONObject process(@RequestBody String body) throws BizException {
        JSONObject flow = JSON.parseObject(body);
        ProcessContent content = new ProcessContent();
        // A missing data gives an empty object, so steps always have a map to read from and put
        // into.
        content.setData(flow.containsKey("data") ? flow.getJSONObject("data") : new JSONObject());
        JSONArray steps = flow.getJSONArray("steps");
        // With no steps array no step runs, and the posted data comes back as it was.
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            // An unknown name throws process_is_null; the steps before it have already run and
            // their writes stay.
            IProcess process = processList.stream()
                    .filter(p -> p.getName().equals(step.getString("process"))).findFirst()
                    .orElseThrow(() -> new BizException(ResultCode.PARAM_IS_ERROR, "process_is_null"));
            content.setStepConf(step);
            // Cleared so that a default return key set by one step does not steer the next step's
            // output.
            content.setDefaultReturnKey(null);
            process.process(content);
        }
        return content.getData();
    }

    @ExceptionHandler(BizException.class)
    public ResponseEntity<JSONObject> bizException(BizException e) {
        JSONObject answer = new JSONObject();
        answer.put("code", e.getResultCode());
        answer.put("msg", e.getMessage());
        return ResponseEntity.badRequest().body(answer);
    }
}
