package com.brinerex.sms_free.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The wrapper of every list the servers send: {"data": [...]}.
 */
public class ObjectJson<T> {
    private List<T> data = new ArrayList<>();

    public static Type getType(Class<?> itemClass) {
        return TypeToken.getParameterized(ObjectJson.class, itemClass).getType();
    }

    /**
     * Never null: a reply without "data" gives an empty list.
     */
    public List<T> getData() {
        return data == null ? new ArrayList<T>() : data;
    }
}
