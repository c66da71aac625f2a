package com.wellaren.data;

/**
 * One module of the config file: a web module or a forum module (url is the forum's base URL).
 */
public class Module {
    public long id;
    public String guid;
    public String title;
    public String type;
    public String url;

    public String getGuid() {
        return guid;
    }
}
