/*
 * Number spinner whose editor shows and parses the value in uppercase hex. A Short.class type
 * gives the range 0 to 65535 with four digits, and any other type gives 0 to 255 with two. The
 * custom formatter replaces the editor's text conversion, so typed text is read in base 16.
 */
package com.telmevo.mdbcontroller.objects.jcomponents;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

public class JHexSpinner extends JSpinner {

	public JHexSpinner(Class<?> type) {
		super(new SpinnerNumberModel(0, 0, type.equals(Short.class) ? 65535 : 255, 1));
		// The bound is read back from the model so that parsing rejects exactly what the model
		// cannot hold.
		int max = ((Number) ((SpinnerNumberModel) getModel()).getMaximum()).intValue();
		int digits = type.equals(Short.class) ? 4 : 2;
		JFormattedTextField field = ((JSpinner.DefaultEditor) getEditor()).getTextField();
		field.setFormatterFactory(new DefaultFormatterFactory(new DefaultFormatter() {
			@Override
			public Object stringToValue(String text) throws ParseException {
				try {
					int value = Integer.parseInt(text.trim(), 16);
					if (value >= 0 && value <= max)
						return value;
				} catch (NumberFormatException e) {
				}
				// Non-hex text and out-of-range values such as 1FF in byte mode end here, so the
				// field does not commit them.
				throw new ParseException(text, 0);
			}

			@Override
			public String valueToString(Object value) throws ParseException {
				if (value == null)
					return "";
				// For example, 10 in short mode prints as 000A.
				return String.format("%0" + digits + "X", ((Number) value).intValue());
			}
		}));
	}
}
