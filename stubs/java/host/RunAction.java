// Stand-in for the host platform that loads these actions: creates the named action, sets the
// @ParameterDescriptor fields given as Name=Value arguments, calls execute() and prints the result
// and each output field.
package host;

import java.lang.reflect.Field;

import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

public class RunAction {

	/**
	 * args: the action's class name, then Name=Value for each parameter to set, the others keeping
	 * their defaults.
	 */
	public static void main(String[] args) throws Exception {
		Action action = (Action) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		for (int i = 1; i < args.length; i++) {
			String name = args[i].substring(0, args[i].indexOf('='));
			Field field = field(action, name);
			field.set(action, convert(field.getType(), args[i].substring(name.length() + 1)));
		}
		ActionResult result = action.execute();
		System.out.println("Succeeded: " + result.isSucceeded());
		System.out.println("Message: " + result.getMessage());
		for (Field field : action.getClass().getDeclaredFields()) {
			ParameterDescriptor descriptor = field.getAnnotation(ParameterDescriptor.class);
			if (descriptor != null && descriptor.out()) {
				field.setAccessible(true);
				System.out.println(descriptor.name() + ": " + field.get(action));
			}
		}
	}

	private static Field field(Action action, String name) {
		for (Field field : action.getClass().getDeclaredFields()) {
			ParameterDescriptor descriptor = field.getAnnotation(ParameterDescriptor.class);
			if (descriptor != null && descriptor.in() && descriptor.name().equals(name)) {
				field.setAccessible(true);
				return field;
			}
		}
		throw new IllegalArgumentException("No input parameter named '" + name + "' in " + action.getClass().getName());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Class<?> type, String value) {
		if (type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, value);
		}
		return value;
	}
}
