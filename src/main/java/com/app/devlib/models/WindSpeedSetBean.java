/*
 * Parses a wind-speed setting from org.json objects. of reads value and the dataType object,
 * Datatype.of reads type and each entry of elements, and Element.of reads text, key and value.
 * Every key is required: getString, getJSONObject and getJSONArray throw JSONException when a key
 * is missing, and the whole parse fails.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindSpeedSetBean extends BaseBean{
    public String value;
    public Datatype dataType;
    public static class Datatype extends BaseBean {
        public String type;
        public List<Element> elements;

        public static class Element extends BaseBean{
            public String text;
            public String key;
            public String value;

            /**
             * Builds one option; all three keys must be present.
             */
            public static Element of(JSONObject jsonObject) throws JSONException {
                Element element = new Element();
                element.text = jsonObject.getString("text");
                element.key = jsonObject.getString("key");
                element.value = jsonObject.getString("value");

                return element;
            }
        }


        public static Datatype of(JSONObject jsonObject) throws JSONException {
            Datatype datatype = new Datatype();
            datatype.type = jsonObject.getString("type");
            datatype.elements = new ArrayList<>();
            // The elements array is looked up again on each pass. An empty array gives an empty,
            // non-null list, kept in source order.
            for (int i = 0; i < jsonObject.getJSONArray("elements").length(); i ++) {
                JSONArray elementArray = jsonObject.getJSONArray("elements");
                datatype.elements.add(Element.of(elementArray.getJSONObject(i)));
            }

            return datatype;
        }
    }

    /**
     * Entry point: pass the object that holds value and dataType. It returns a fully built bean or
     * throws.
     */
    public static WindSpeedSetBean of(JSONObject jsonObject) throws JSONException {
        WindSpeedSetBean windSpeedSetBean = new WindSpeedSetBean();
        windSpeedSetBean.value = jsonObject.getString("value");
        windSpeedSetBean.dataType = Datatype.of(jsonObject.getJSONObject("dataType"));

        return windSpeedSetBean;
    }
}
