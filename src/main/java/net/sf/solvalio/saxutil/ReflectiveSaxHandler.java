/*
 * Binds an XML document to a tree of plain Java objects by reflection as SAX events arrive. Each
 * open element gets a Context linked to its parent, so the parent chain works as a stack:
 * startElement asks the current parent context for a child context chosen by element name,
 * characters feeds it text, and endElement closes it, handing its value to the parent's addValue
 * and making the parent current again. Struct contexts map element and attribute names to fields,
 * while array, collection and map fields gather repeated items or name-to-text pairs; the root
 * object ends in the initial context and is read with getResult.
 */
package net.sf.solvalio.saxutil;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML data binding using SAX. It does automatic conversion into custom data structure
 * using configuration of annotations defined on targeted POJO class
 */
@Deprecated
public class ReflectiveSaxHandler<T> extends DefaultHandler {

    /**
     * Bottom of the context chain; it receives the root object when the root element closes and
     * keeps it for getResult, whatever currentContext points at afterwards.
     */
    private final InitialContext initialContext;
    /**
     * Context of the innermost open element, starting at initialContext; startElement moves it
     * down one level and endElement moves it back up.
     */
    private Context currentContext;

    public <T> ReflectiveSaxHandler(Class<T> pojoClass, String rootElement) {
        this.initialContext = new InitialContext(pojoClass, rootElement);
        this.currentContext = this.initialContext;
    }

    /**
     * Only parent contexts accept child elements, so the current one is cast to ParentContext and
     * the qualified name selects the child. An unknown name or failed instantiation is rethrown
     * with the element path as message; because currentContext is replaced only on success, that
     * path ends at the element whose child failed.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        final ParentContext current = (ParentContext) currentContext;
        try {
            currentContext = current.createContext(qName);
            // Attributes are applied right after the context is created, before any child text or
            // elements arrive.
            currentContext.setAttributes(attributes);
        } catch (NoSuchFieldException e) {
            throw new SAXException(getContextPath(), e);
        } catch (SAXException e) {
            throw new SAXException(getContextPath(), e);
        }
    }

    /**
     * Builds the path by prepending each ancestor's toString, starting at the parent of the
     * current context. Trace for <order><item><bad/></item></order> where the item type has no
     * field bad: the order struct, whose currentField is item, gives "/item", then the initial
     * context prepends "/order", giving "/order/item".
     */
    private String getContextPath() {
        String result = "";
        for (Context cc = currentContext.getParentContext(); cc != null; cc = cc.getParentContext()) {
            result = "/" + cc.toString() + result;
        }
        return result;
    }

    /**
     * close first passes the finished value to the parent's addValue, then returns that parent,
     * which becomes current.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        currentContext = currentContext.close();
    }

    /**
     * One text node may arrive in several calls; text-collecting contexts append each chunk, while
     * struct, collection, map and ignoring contexts drop it, which discards whitespace between
     * child elements.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        currentContext.readChunk(ch, start, length);
    }

    /**
     * Unchecked cast of the value stored by InitialContext.addValue; it stays null until the root
     * element has closed.
     */
    public T getResult() {
        return (T) initialContext.getValue();
    }



    /**
     * Base of the per-element state; the parent link is the only way back up when the element
     * ends.
     */
    private static abstract class Context {

        private ParentContext parentContext;

        protected Context(ParentContext parentContext) {
            this.parentContext = parentContext;
        }

        abstract void readChunk(char[] ch, int start, int length);

        /**
         * Passes whatever was built to the parent, if anything, and returns the context that
         * becomes current.
         */
        abstract ParentContext close() throws SAXException;

        ParentContext getParentContext() {
            return parentContext;
        }

        public abstract void setAttributes(Attributes attributes) throws SAXException;

    }

    /**
     * Contexts that can hold child elements: createContext builds the child's context for a name,
     * addValue receives the child's value when it closes, and toString gives this level's segment
     * in error paths.
     */
    private abstract static class ParentContext extends Context {
        protected ParentContext(ParentContext parentContext) {
            super(parentContext);
        }

        abstract Context createContext(String qName) throws NoSuchFieldException, SAXException;

        abstract void addValue(Object value) throws SAXException;

        public abstract String toString();
    }

    /**
     * Swallows an element with all its descendants, since its children are ignoring contexts too;
     * it drops text and attributes and closes without calling addValue, so nothing is written to
     * the parent.
     */
    private static class IgnoringContext extends ParentContext {
        protected IgnoringContext(ParentContext parentContext) {
            super(parentContext);
        }

        public void readChunk(char[] ch, int start, int length) {

        }

        ParentContext close() throws SAXException {
            return getParentContext();
        }

        public void setAttributes(Attributes attributes) {
        }

        public void addValue(Object value) {
        }

        public String toString() {
            return "*";
        }

        Context createContext(String qName) {
            return new IgnoringContext(this);
        }
    }

    /**
     * Collects the full text of a leaf element and passes it to the parent as one String on close;
     * the parent converts it to the field or item type. It is not a ParentContext, so it accepts
     * no child elements.
     */
    private static class StringContext extends Context {
        private StringBuilder stringBuilder;

        protected StringContext(ParentContext parentContext) {
            super(parentContext);
            stringBuilder = new StringBuilder();
        }

        public void readChunk(char[] ch, int start, int length) {
            stringBuilder.append(ch, start, length);
        }

        ParentContext close() throws SAXException {
            getParentContext().addValue(stringBuilder.toString());
            return getParentContext();
        }

        public void setAttributes(Attributes attributes) {

        }
    }


    /**
     * Sits below the root element: it accepts only the configured root name, builds the root
     * object, and stores it when the root closes.
     */
    private static class InitialContext extends ParentContext {
        private final Class rootClass;
        private final String rootElement;
        private Object value;

        protected InitialContext(Class rootClass, String rootElement) {
            super(null);
            this.rootClass = rootClass;
            this.rootElement = rootElement;
        }

        Context createContext(String qName) throws NoSuchFieldException, SAXException {
            // The root class needs a no-argument constructor, which may be private because
            // setAccessible is called; any other element name raises NoSuchFieldException,
            // reported by startElement as a SAXException.
            if (qName.equals(rootElement)) {
                try {
                    Constructor con = rootClass.getDeclaredConstructor();
                    con.setAccessible(true);
                    return new StructContext(this, con.newInstance());
                } catch (InstantiationException e) {
                    throw new SAXException(qName, e);
                } catch (IllegalAccessException e) {
                    throw new SAXException(qName, e);
                } catch (NoSuchMethodException e) {
                    throw new SAXException(qName, e);
                } catch (InvocationTargetException e) {
                    throw new SAXException(qName, e);
                }
            } else {
                throw new NoSuchFieldException(qName);
            }
        }

        void addValue(Object value) throws SAXException {
            this.value = value;
        }

        void readChunk(char[] ch, int start, int length) {
        }

        ParentContext close() throws SAXException {
            return null;
        }

        public void setAttributes(Attributes attributes) {
        }

        public Object getValue() {
            return value;
        }

        /**
         * The root element name is the first segment of every error path.
         */
        public String toString() {
            return rootElement;
        }
    }

    /**
     * Picks the context for a value of the given type. String, boolean, Boolean and enum values
     * are read as text, left for the parent's addValue to convert; any other type is instantiated
     * through its no-argument constructor, private ones included, and filled as a struct. Failure
     * to create the instance becomes a SAXException naming the type.
     */
    private static Context dispatch(ParentContext parentContext, Class fieldType) throws SAXException {
        if (String.class.equals(fieldType)) {
            return new StringContext(parentContext);
        } else if (boolean.class.equals(fieldType)) {
            return new StringContext(parentContext);
        } else if (Boolean.class.equals(fieldType)) {
            return new StringContext(parentContext);
        } else if (Enum.class.isAssignableFrom(fieldType)) {
            return new StringContext(parentContext);
        } else {
            try {
                Constructor fieldValueConstructor = fieldType.getDeclaredConstructor();
                fieldValueConstructor.setAccessible(true);
                final Object fieldValue = fieldValueConstructor.newInstance();
                return new StructContext(parentContext, fieldValue);
            } catch (InstantiationException e) {
                e.printStackTrace();
                throw new SAXException(fieldType.getName(), e);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new SAXException(fieldType.getName(), e);
            } catch (InvocationTargetException e) {
                throw new SAXException(fieldType.getName(), e);
            } catch (NoSuchMethodException e) {
                throw new SAXException(fieldType.getName(), e);
            }
        }
    }

    /**
     * Converts the text of an array or collection item to its Boolean or enum type with the type's
     * static valueOf(String), as addValue of StructContext does for single fields. Other values
     * are returned as built.
     */
    private static Object convertItem(Object value, Class<?> itemType) throws SAXException {
        // Built objects and String items pass unchanged. Example: item class Boolean with text
        // "true" calls Boolean.valueOf("true"); for an enum class the static valueOf(String) every
        // enum has turns "RED" into its constant of that name.
        if (!(value instanceof String) || String.class.equals(itemType)) {
            return value;
        }
        try {
            final Method m = itemType.getMethod("valueOf", String.class);
            m.setAccessible(true);
            return m.invoke(null, value);
        } catch (NoSuchMethodException e) {
            throw new SAXException("No way to convert this type to string: " + itemType, e);
        } catch (IllegalAccessException e) {
            throw new SAXException(itemType.getName(), e);
        } catch (InvocationTargetException e) {
            // The cause is unwrapped, so for instance the IllegalArgumentException of an enum
            // valueOf given an unknown name is reported directly; a cause that is not an Exception
            // stays wrapped.
            throw new SAXException(itemType.getName(), e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
        }
    }

    /**
     * Context of a Collection field: each child element named by the field's CollInfo.item is
     * built through dispatch with CollInfo.itemClass and added in document order, and on close the
     * whole list goes to the parent, which stores it in the field. The field must carry CollInfo,
     * and its declared type must accept a LinkedList because the list is stored as is.
     */
    private static class ItemContext extends ParentContext {
        private final String itemElementName;
        private final Class itemClass;
        private final Collection<Object> collection = new LinkedList<Object>();

        protected ItemContext(ParentContext parentContext, Field collectionField) {
            super(parentContext);
            final CollInfo collInfo = collectionField.getAnnotation(CollInfo.class);
            this.itemElementName = collInfo.item();
            this.itemClass = collInfo.itemClass();
        }

        Context createContext(String qName) throws NoSuchFieldException, SAXException {
            if (itemElementName.equals(qName)) {
                return dispatch(this, itemClass);
            } else {
                // Any other child name is rejected, so all item elements must use the one
                // configured name.
                throw new NoSuchFieldException(qName);
            }
        }

        void addValue(Object value) throws SAXException {
            collection.add(convertItem(value, itemClass));
        }

        public void readChunk(char[] ch, int start, int length) {

        }

        ParentContext close() throws SAXException {
            getParentContext().addValue(collection);
            return getParentContext();
        }

        public void setAttributes(Attributes attributes) {

        }

        public String toString() {
            // The number is the 1-based position of the item being built: with two items already
            // added, a failure in the next one shows item[3].
            return itemElementName + "[" + (collection.size() + 1) + "]";
        }

    }

    /**
     * Context of a Map field: every child element becomes one entry, its name the key and its text
     * the value. The LinkedHashMap keeps document order; a repeated name replaces the earlier
     * value but keeps its first position. On close the map goes to the parent for the field.
     */
    private static class PropertiesContext extends ParentContext {
        private final Map<String, String> values = new LinkedHashMap<String, String>();
        private String currentKey;

        protected PropertiesContext(ParentContext parentContext) {
            super(parentContext);
        }

        Context createContext(String qName) throws NoSuchFieldException, SAXException {
            // The key is remembered here and paired with the text in addValue when that child
            // closes.
            currentKey = qName;
            return new ConfigurationPropertyContext(this);
        }

        void addValue(Object value) throws SAXException {
            // The cast holds because children are always ConfigurationPropertyContext, which
            // passes a String.
            values.put(currentKey, (String)value);
        }

        public String toString() {
            // Uses the last key seen, which is the entry being read when a failure is reported.
            return currentKey + "[]";
        }

        public void readChunk(char[] ch, int start, int length) {
        }

        ParentContext close() throws SAXException {
            getParentContext().addValue(values);
            return getParentContext();
        }

        public void setAttributes(Attributes attributes) throws SAXException {

        }
    }

    /**
     * Collects an element's text and passes it to its parent as one String when the element
     * closes.
     */
    private static class PropertyContext extends Context {
        private final StringBuilder sb = new StringBuilder();

        protected PropertyContext(ParentContext parentContext) {
            super(parentContext);
        }

        void readChunk(char[] ch, int start, int length) {
            sb.append(ch, start, length);
        }

        ParentContext close() throws SAXException {
            getParentContext().addValue(sb.toString());
            return getParentContext();
        }

        public void setAttributes(Attributes attributes) throws SAXException {

        }
    }

    /**
     * Text of one map entry. Nested elements are swallowed by ignoring contexts while text
     * directly inside is kept, so <a>x<b>y</b>z</a> yields "xz".
     */
    private static class ConfigurationPropertyContext extends ParentContext {
        private final StringBuilder sb = new StringBuilder();

        protected ConfigurationPropertyContext(ParentContext parentContext) {
            super(parentContext);
        }

        Context createContext(String qName) throws NoSuchFieldException, SAXException {
            return new IgnoringContext(this);
        }

        void addValue(Object value) throws SAXException {

        }

        public String toString() {
            return "?";
        }

        void readChunk(char[] ch, int start, int length) {
            sb.append(ch, start, length);
        }

        ParentContext close() throws SAXException {
            final ParentContext parent = getParentContext();
            parent.addValue(sb.toString());
            return parent;
        }

        public void setAttributes(Attributes attributes) throws SAXException {
        }
    }

    /**
     * Fills one object from an element. currentField records which field the open child maps to,
     * so addValue knows where to store the child's value; array fields instead collect items until
     * the element closes.
     */
    private static class StructContext extends ParentContext {

        private final Object targetObject;
        private final Class<?> targetClass;
        /**
         * One list per array field that has appeared; each repeated element of that name appends
         * one item, and close turns the lists into arrays.
         */
        private Map<Field, Collection<Object>> arrayCollectors = new HashMap<Field, Collection<Object>>();
        private Field currentField;


        protected StructContext(ParentContext parentContext, Object targetObject) {
            super(parentContext);
            this.targetObject = targetObject;
            this.targetClass = this.targetObject.getClass();
        }

        /**
         * Looks up a field of any visibility in the class and then in each superclass, so the
         * nearest declaration of a name wins; the exception reports the starting class name.
         */
        private static Field getDeclaredFieldRecursive(Class<?> theClass, String fieldName) throws NoSuchFieldException {
            Class<?> origClass = theClass;
            while (true) {
                try {
                    return theClass.getDeclaredField(fieldName);
                } catch (NoSuchFieldException e) {
                    theClass = theClass.getSuperclass();
                    if (theClass == null) {
                        throw new NoSuchFieldException(origClass.getName() + "." + fieldName);
                    }
                }
            }
        }

        /**
         * True when the target class carries @CtxInfo listing the name, mapped to a field name.
         */
        private boolean isIgnored(String name) {
            // The annotation is read from the target's runtime class at each call, and hyphens in
            // the name become underscores to match field names: "max-size" matches an ignoreFields
            // entry "max_size".
            final CtxInfo ctxInfo = targetClass.getAnnotation(CtxInfo.class);
            return ctxInfo != null && Arrays.asList(ctxInfo.ignoreFields()).contains(name.replace('-', '_'));
        }

        /**
         * The ignore check comes before the field lookup, so an ignored name needs no field, and
         * fields typed Object are skipped. Arrays of reference type pass the Object[] test and get
         * one item per repeated element, e.g. <tags>a</tags><tags>b</tags> gives a String[] of a
         * and b; Collection fields expect wrapped item elements, Map fields take name-text pairs,
         * and the rest go through dispatch.
         */
        public Context createContext(String fieldName) throws NoSuchFieldException, SAXException {
            if (isIgnored(fieldName)) {
                return new IgnoringContext(this);
            }
            // Element names may hold hyphens, which Java identifiers cannot, so first-name maps to
            // field first_name; an unknown name propagates as NoSuchFieldException.
            currentField = getDeclaredFieldRecursive(targetClass, fieldName.replace('-', '_'));
            // Making the field accessible here lets addValue write private fields.
            currentField.setAccessible(true);
            final Class fieldType = currentField.getType();
            if (Object.class.equals(fieldType)) {
                return new IgnoringContext(this);
            } else {
                if (Object[].class.isAssignableFrom(fieldType)) {
                    // Only the first element of an array field creates its list; later repeats
                    // reuse it.
                    Collection<Object> coll = arrayCollectors.get(currentField);
                    if (coll == null) {
                        coll = new LinkedList<Object>();
                        arrayCollectors.put(currentField, coll);
                    }
                    return dispatch(this, fieldType.getComponentType());
                } else {
                    if (Collection.class.isAssignableFrom(fieldType)) {
                        return new ItemContext(this, currentField);
                    } else {
                        if (Map.class.isAssignableFrom(fieldType)) {
                            return new PropertiesContext(this);
                        } else {
                            return dispatch(this, fieldType);
                        }
                    }
                }
            }
        }

        /**
         * For an array field, the item is converted with the component type and appended, and
         * currentField stays set for the next repeat. Otherwise String text for a non-String field
         * goes through the static valueOf(String) of its type, while structs, lists and maps are
         * stored as built. Example: a boolean field with text "true" calls Boolean.valueOf, and
         * Field.set unboxes the result.
         */
        void addValue(Object value) throws SAXException {
            final Collection<Object> coll = arrayCollectors.get(currentField);
            if (coll != null) {
                coll.add(convertItem(value, currentField.getType().getComponentType()));
            } else {
                try {
                    final Class<?> fieldType = currentField.getType();
                    boolean isSimpleType = value instanceof String;
                    if (isSimpleType) {
                        if (!fieldType.equals(String.class)) {
                            //we will attempt conversion using the valueOf static method
                            try {
                                // primitive boolean has no valueOf of its own, its wrapper does
                                final Class<?> converterType = boolean.class.equals(fieldType) ? Boolean.class : fieldType;
                                final Method m = converterType.getMethod("valueOf", String.class);
                                m.setAccessible(true);
                                value = m.invoke(null, value);
                            } catch (NoSuchMethodException e) {
                                throw new SAXException("No way to convert this type to string: " + fieldType, e);
                            }
                        }
                    }
                    currentField.set(targetObject, value);
                    // Cleared once stored, so error paths reported between children show "null"
                    // for this level.
                    currentField = null;
                } catch (IllegalAccessException e) {
                    throw new SAXException(currentField.getName(), e);
                } catch (InvocationTargetException e) {
                    // Unwrapped as in convertItem, so the exception thrown by valueOf itself is
                    // the reported cause.
                    if(e.getCause() instanceof Exception) {
                        throw new SAXException(currentField.getName(), (Exception) e.getCause());
                    } else {
                        e.printStackTrace();
                        throw new SAXException(currentField.getName(), e);
                    }
                }
            }
        }

        /**
         * Arrays are written only here, once all repeated elements are read; fields whose element
         * never appeared keep their initial value. Then the finished object goes to the parent,
         * which stores it in its field or, at the root, keeps it as the result.
         */
        public ParentContext close() throws SAXException {
            for (Map.Entry<Field, Collection<Object>> entry : arrayCollectors.entrySet()) {
                try {
                    final Field field = entry.getKey();
                    final Object arrayValue = collectionToArray(entry.getValue(), field.getType().getComponentType());
                    field.setAccessible(true);
                    field.set(this.targetObject, arrayValue);
                } catch (IllegalAccessException e) {
                    throw new SAXException(e);
                }
            }
            getParentContext().addValue(targetObject);
            return getParentContext();
        }

        /**
         * Each attribute without a namespace sets the same-named field, hyphens mapped to
         * underscores, to its raw String value, with none of the valueOf conversion used for
         * element text. An attribute naming no field raises a SAXException.
         */
        public void setAttributes(Attributes attributes) throws SAXException {
            for (int i = 0; i < attributes.getLength(); i++) {
                final String attrName = attributes.getLocalName(i);
                // Namespace declarations are skipped if the parser reports them as attributes, and
                // so are names listed in @CtxInfo.
                if (attrName.equals("xmlns") || attrName.startsWith("xmlns:") || isIgnored(attrName)) {
                } else {
                    final String nsUri = attributes.getURI(i);
                    // A namespace-aware parser reports an empty URI for unqualified attributes;
                    // null is accepted too.
                    if (nsUri == null || nsUri.equals("")) {
                        final String attrValue = attributes.getValue(i);
                        try {
                            final Field field = getDeclaredFieldRecursive(targetClass, attrName.replace('-', '_'));
                            field.setAccessible(true);
                            field.set(targetObject, attrValue);
                        } catch (NoSuchFieldException e) {
                            throw new SAXException(targetClass.getName(), e);
                        } catch (IllegalAccessException e) {
                            throw new SAXException(targetClass.getName(), e);
                        }
                    } else {
                        //namespaced attribute: ignore it
                    }
                }
            }
        }

        /**
         * The zero-length sample gives toArray the runtime component type, so a String[] field
         * receives a String[] rather than an Object[], which Field.set would reject. The cast
         * holds because only reference-type arrays get collectors.
         */
        private Object collectionToArray(Collection<?> value, Class componentType) {
            Object sampleArray = Array.newInstance(componentType, 0);
            return value.toArray((Object[]) sampleArray);
        }

        public void readChunk(char[] ch, int start, int length) {

        }

        public String toString() {
            // Error path segment: the field whose child element is open at the time.
            return currentField == null ? "null" : currentField.getName();
        }
    }


}
