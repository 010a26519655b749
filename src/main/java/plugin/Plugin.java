/*
 * Declares how the SDK drives a plugin: a MobileSdk listener for events, setup through initialize
 * and start, configuration values, stored file state, RF interface activation by id and access
 * mode, LC messages, and challenge exchange. Every operation except setListener can fail with
 * PluginException. In PluginImpl, setListener must come first, and initialize must succeed before
 * any call that reaches the reader.
 */
package plugin;

import common.CardIdentifier;
import common.ConfigInfo;
import common.KeyPair;

import config.ConfigKey;

import core.MobileSdk;

import data.Card;

import java.util.List;

import model.AccessMode;
import model.DataCallback;
import model.OperationCallback;

/** The plugin that holds the active files and talks to the reader over the RF interfaces. */
public interface Plugin {
    void setListener(MobileSdk listener);

    void initialize() throws PluginException;

    void start() throws PluginException;

    void clear() throws PluginException;

    KeyPair getSupportedInterfaces() throws PluginException;

    void setSecurityCategory(ConfigInfo category) throws PluginException;

    void setConfigValue(ConfigKey key, String value) throws PluginException;

    List<CardIdentifier> getCardIdentifiers() throws PluginException;

    PluginFile readFile(CardIdentifier identifier) throws PluginException;

    void setFileState(Card card) throws PluginException;

    boolean activateInterface(long id, AccessMode mode, OperationCallback operation) throws PluginException;

    boolean deactivateInterface(long id, AccessMode mode, OperationCallback operation) throws PluginException;

    void sendLcMessage(byte[] message, DataCallback callback, OperationCallback operation) throws PluginException;

    String transceive(String challenge) throws PluginException;
}
