/*
 * Checks a task handler's definition id against a name_v-number pattern and, when definition XML
 * is present, against the id attribute of its root taskDefinition element, reporting any failure
 * as one violation on definitionId with a specific message.
 */
package com.norlelio.task.models.constraints;

import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.task.models.TaskHandler;

import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

/**
 * Validates the {@link ValidHandler} constraint. A blank definition id is left
 * to the {@code @NotBlank} constraint of the definitionId field.
 */
public class ValidHandlerValidator implements ConstraintValidator<ValidHandler, TaskHandler> {

    /**
     * \w+ allows letters, digits and underscores, so "send_mail_v2" matches while "mail_v" and
     * "mail-v1" do not.
     */
    private static final Pattern DEFINITION_ID_PATTERN = Pattern.compile("\\w+_v\\d+");

    @Override
    public boolean isValid(TaskHandler handler, ConstraintValidatorContext context) {
        if (handler == null || StringUtils.isBlank(handler.getDefinitionId())) {
            return true;
        }
        String definitionId = handler.getDefinitionId();
        String violation = null;
        if (!DEFINITION_ID_PATTERN.matcher(definitionId).matches()) {
            violation = "The definition id \"" + definitionId + "\" must be of the form <name>_v<version>.";
        } else if (StringUtils.isNotBlank(handler.getXml())) {
            String xmlId;
            try {
                Document document = XmlUtils.buildDocument(handler.getXml());
                xmlId = XmlUtils.query(document, "/taskDefinition/@id");
            } catch (RuntimeException e) {
                // A parse or query failure sets xmlId to null, which yields the not-well-formed
                // message below.
                xmlId = null;
            }
            if (xmlId == null) {
                violation = "The definition XML of the \"" + definitionId + "\" handler is not well-formed.";
            } else if (!definitionId.equals(xmlId)) {
                violation = "The definition XML id \"" + xmlId + "\" does not match the definition id \"" + definitionId + "\".";
            }
        }
        if (violation != null) {
            // Suppresses the annotation's default message so only the specific text is reported,
            // attached to definitionId rather than to the whole handler.
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(escapeMessage(violation))
                .addPropertyNode("definitionId")
                .addConstraintViolation();
        }
        return violation == null;
    }

    // Message templates interpolate {..} and ${..}, so literal braces and dollars are escaped
    private static String escapeMessage(String message) {
        // For example, a definition id quoted as {x} becomes \{x\}, so it is shown literally
        // instead of being interpolated.
        return message.replaceAll("([\\\\{}$])", "\\\\$1");
    }
}
