package org.prinevik.plugin.enterprise;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBuilderPaletteElement;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.LogUtil;

/**
 * A read-only field whose value is the "equation" property: an arithmetic expression of numbers,
 * ids of other fields of the form, + - * / and parentheses, e.g. "(qty * price) - discount". The
 * value is computed from the other fields' values when the field renders and when it is stored,
 * so a value posted for the field itself is never kept.
 */
public class CalculationField extends Element implements FormBuilderPaletteElement {

    @Override
    public String getName() {
        return "Calculation Field";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Read-only field calculated from other fields";
    }

    @Override
    public String getLabel() {
        return "Calculation Field";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/calculationField.json", null, true, null);
    }

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        dataModel.put("calculatedValue", calculate(formData));
        return FormUtil.generateElementHtml(this, formData, "calculationField.ftl", dataModel);
    }

    @Override
    public FormRowSet formatData(FormData formData) {
        String id = getPropertyString(FormUtil.PROPERTY_ID);
        if (id.isEmpty()) {
            return null;
        }
        FormRow row = new FormRow();
        row.setProperty(id, calculate(formData));
        FormRowSet rows = new FormRowSet();
        rows.add(row);
        return rows;
    }

    /**
     * The equation's result without trailing zeros (10 / 4 gives "2.5"); "" when there is no
     * equation or it cannot be computed (a syntax error or a division by zero). A field that is
     * missing, empty or not a number counts as 0.
     */
    protected String calculate(FormData formData) {
        String equation = getPropertyString("equation");
        if (equation.trim().isEmpty()) {
            return "";
        }
        try {
            BigDecimal result = new Calculation(equation, formData).evaluate();
            return result.stripTrailingZeros().toPlainString();
        } catch (ArithmeticException | IllegalArgumentException e) {
            LogUtil.warn(getClassName(), "Cannot calculate \"" + equation + "\": " + e.getMessage());
            return "";
        }
    }

    /** The number in the value of the form field with the id; 0 when there is none. */
    protected BigDecimal getFieldValue(String fieldId, FormData formData) {
        Element field = FormUtil.findElement(fieldId, FormUtil.findRootForm(this), formData);
        String value = field != null ? FormUtil.getElementPropertyValue(field, formData).trim() : "";
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** A recursive descent over expression = term {(+|-) term}, term = factor {(*|/) factor}. */
    protected class Calculation {
        private final String text;
        private final FormData formData;
        private int pos = 0;

        Calculation(String text, FormData formData) {
            this.text = text;
            this.formData = formData;
        }

        BigDecimal evaluate() {
            BigDecimal value = expression();
            skipSpaces();
            if (pos < text.length()) {
                throw new IllegalArgumentException("unexpected '" + text.charAt(pos) + "' at " + pos);
            }
            return value;
        }

        private BigDecimal expression() {
            BigDecimal value = term();
            for (char op = peek(); op == '+' || op == '-'; op = peek()) {
                pos++;
                value = op == '+' ? value.add(term()) : value.subtract(term());
            }
            return value;
        }

        private BigDecimal term() {
            BigDecimal value = factor();
            for (char op = peek(); op == '*' || op == '/'; op = peek()) {
                pos++;
                value = op == '*' ? value.multiply(factor()) : value.divide(factor(), MathContext.DECIMAL64);
            }
            return value;
        }

        private BigDecimal factor() {
            char c = peek();
            if (c == '-' || c == '+') {
                pos++;
                BigDecimal value = factor();
                return c == '-' ? value.negate() : value;
            }
            if (c == '(') {
                pos++;
                BigDecimal value = expression();
                if (peek() != ')') {
                    throw new IllegalArgumentException("missing ')' at " + pos);
                }
                pos++;
                return value;
            }
            int start = pos;
            if (Character.isDigit(c) || c == '.') {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(text.substring(start, pos));
            }
            if (Character.isLetter(c) || c == '_') {
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                    pos++;
                }
                return getFieldValue(text.substring(start, pos), formData);
            }
            throw new IllegalArgumentException("unexpected " + (pos < text.length() ? "'" + c + "'" : "end") + " at " + pos);
        }

        /** The next character after spaces, or 0 at the end. */
        private char peek() {
            skipSpaces();
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }

    @Override
    public String getFormBuilderTemplate() {
        return "<label class='label'>" + getLabel() + "</label><input type='text' readonly='readonly' />";
    }

    @Override
    public String getFormBuilderCategory() {
        return "Enterprise";
    }

    @Override
    public int getFormBuilderPosition() {
        return 600;
    }

    @Override
    public String getFormBuilderIcon() {
        return "<i class=\"fas fa-calculator\"></i>";
    }
}
