package com.lorrorix.lowcode.util;

import com.lorrorix.lowcode.iutil.IVariableUtil;
import com.lorrorix.process.domain.ProcessContent;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class VariableUtil implements IVariableUtil {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    @Override
    public String calVarInConf(ProcessContent content, String key) {
        Object value = calVar(content, content.getStepConf().get(key));
        return value == null ? null : value.toString();
    }

    /**
     * A string that is one "${name}" gives the data entry name itself, keeping its type; "${name}"
     * inside longer text is replaced by the entry's text. Other values are returned as they are.
     */
    public Object calVar(ProcessContent content, Object value) {
        if (!(value instanceof String text)) {
            return value;
        }
        Matcher matcher = VARIABLE.matcher(text);
        if (matcher.matches()) {
            return content.getData().get(matcher.group(1));
        }
        return matcher.reset().replaceAll(variable ->
                Matcher.quoteReplacement(Objects.toString(content.getData().get(variable.group(1)), "")));
    }
}
