package model;

/** A file's configuration as FileStore keeps it. */
public class Config {
}
