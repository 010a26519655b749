package filemanager;

import common.Response;

import core.BaseSdkException;

/** A file manager failure, with its response. */
public class Status extends BaseSdkException {
    public Status(Response response) {
        super(response);
    }
}
