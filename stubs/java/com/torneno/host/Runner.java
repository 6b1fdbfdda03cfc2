/* Stand-in for the host platform: does the host's part in running one smart service or expression function of the plug-in. */
package com.torneno.host;

import com.torneno.ps.xmlfo.types.XslParameter;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.expression.annotations.Function;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.DocumentDataType;
import com.torneno.suiteapi.knowledge.FolderDataType;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Usage: KEY Name=value ... runs the smart service with that key in the plug-in descriptor;
 * FUNCTION arg ... calls the expression function with that method name. Documents are kept in
 * the directory named by the system property store.dir.
 */
public class Runner {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: KEY Name=value ... | FUNCTION argument ...");
            System.exit(2);
        }
        org.w3c.dom.Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Runner.class.getResourceAsStream("/appian-plugin.xml"));
        NodeList services = descriptor.getElementsByTagName("smart-service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            if (service.getAttribute("key").equals(args[0])) {
                System.exit(runService(Class.forName(service.getAttribute("class")), Arrays.copyOfRange(args, 1, args.length)));
            }
        }
        NodeList functions = descriptor.getElementsByTagName("function");
        for (int i = 0; i < functions.getLength(); i++) {
            Class<?> type = Class.forName(((Element) functions.item(i)).getAttribute("class"));
            for (Method method : type.getMethods()) {
                if (method.isAnnotationPresent(Function.class) && method.getName().equals(args[0])) {
                    System.exit(callFunction(type, method, Arrays.copyOfRange(args, 1, args.length)));
                }
            }
        }
        System.err.println("no smart service or function " + args[0]);
        System.exit(2);
    }

    private static int runService(Class<?> type, String[] args) throws Exception {
        FolderContentService cs = new FolderContentService(new File(System.getProperty("store.dir", "target/store")));
        AppianSmartService service = (AppianSmartService) type.getConstructor(ContentService.class).newInstance(cs);
        Map<String, String> given = new LinkedHashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("not Name=value: " + arg);
            given.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        for (Method method : type.getMethods()) {
            Input input = method.getAnnotation(Input.class);
            Name name = method.getAnnotation(Name.class);
            if (input == null || name == null) continue;
            String value = given.containsKey(name.value()) ? given.remove(name.value()) : input.defaultValue();
            if (value.isEmpty()) continue;
            method.invoke(service, toInput(cs, method, value));
        }
        if (!given.isEmpty()) throw new IllegalArgumentException(type.getSimpleName() + " has no inputs " + given.keySet());

        MessageContainer messages = new MessageContainer();
        service.validate(messages);
        if (!messages.getErrors().isEmpty()) {
            messages.getErrors().forEach((input, key) -> System.out.println("invalid " + input + ": " + key));
            return 1;
        }
        try {
            service.run();
        } catch (Exception e) {
            System.out.println("error: " + e);
            return 1;
        }
        for (Method method : type.getMethods()) {
            Name name = method.getAnnotation(Name.class);
            if (name == null || method.getParameterCount() > 0) continue;
            Object value = method.invoke(service);
            System.out.println(name.value() + " = " + value);
            if (value != null && method.isAnnotationPresent(DocumentDataType.class)) printVersions(cs, (Long) value);
        }
        return 0;
    }

    private static Object toInput(FolderContentService cs, Method method, String value) throws Exception {
        Class<?> type = method.getParameterTypes()[0];
        if (type == Boolean.class) return Boolean.valueOf(value);
        if (type == String.class) return value;
        if (method.isAnnotationPresent(FolderDataType.class)) return cs.findOrCreateFolder(value);
        if (type == Long.class) return cs.upload(new File(value), null);
        if (type == Long[].class) {
            String[] paths = value.split(",");
            Long[] ids = new Long[paths.length];
            for (int i = 0; i < paths.length; i++) ids[i] = cs.upload(new File(paths[i]), null);
            return ids;
        }
        if (type == XslParameter[].class) {
            String[] pairs = value.split(",");
            XslParameter[] parameters = new XslParameter[pairs.length];
            for (int i = 0; i < pairs.length; i++) {
                parameters[i] = new XslParameter();
                parameters[i].setName(pairs[i].substring(0, pairs[i].indexOf('=')));
                parameters[i].setValue(pairs[i].substring(pairs[i].indexOf('=') + 1));
            }
            return parameters;
        }
        throw new IllegalArgumentException("no way to give a " + type.getSimpleName());
    }

    private static void printVersions(ContentService cs, Long id) throws Exception {
        for (int n = 1; ; n++) {
            Content version;
            try {
                version = cs.getVersion(id, n);
            } catch (InvalidVersionException e) {
                return;
            }
            System.out.println("  version " + n + ": name=" + version.getName() + ", description=" + version.getDescription()
                    + ", file=" + ((Document) version).accessAsReadOnlyFile());
        }
    }

    private static int callFunction(Class<?> type, Method method, String[] args) throws Exception {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 1; i < types.length; i++) {
            if (i > args.length) break;
            values[i] = types[i] == String[].class ? args[i - 1].split(",") : args[i - 1];
        }
        try {
            System.out.println(method.invoke(type.getConstructor().newInstance(), values));
            return 0;
        } catch (InvocationTargetException e) {
            System.out.println("error: " + e.getCause());
            return 1;
        }
    }
}
