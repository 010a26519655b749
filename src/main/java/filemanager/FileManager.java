/*
 * Keeps the in-memory list of cards, guarded by this object's monitor. loadFromStorage fills it
 * from the SDK. Lookups search it by id, identifier or definition id and fail with a
 * FILE_NOT_FOUND Status. State changes find the held card, change it and save it, which stores the
 * card and then tells the plugin. handleServerUpdate merges a backend list into the list and
 * announces new cards afterwards.
 */
package filemanager;

import api.KeyInfo;
import api.KeyListener;

import common.CardIdentifier;

import core.CoreUtils;
import core.MobileSdk;
import core.SdkException;

import data.Card;
import data.CardQuery;
import data.CryptoParams;
import data.FileDefinitionId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mapping.CardConverter;

import model.CardModeType;

import sdk.ApiResult.ErrorCode;
import sdk.FileRecord;
import sdk.FileStatus;

/**
 * The files of the registration: held in memory, stored through the SDK, and given to the plugin
 * when their state changes.
 */
public class FileManager {
    private final MobileSdk sdk;
    private final List<Card> files = new ArrayList<>();

    public FileManager(MobileSdk sdk) {
        this.sdk = sdk;
    }

    private static Status notFound(Object what) {
        return new Status(CoreUtils.createError(ErrorCode.FILE_NOT_FOUND, "No file " + what));
    }

    public synchronized void loadFromStorage() throws Status {
        try {
            // The list is cleared first, so if listing fails the manager is left empty rather than
            // stale.
            files.clear();
            files.addAll(sdk.listAllCards());
        } catch (SdkException e) {
            throw new Status(e.getResponse());
        }
    }

    public synchronized List<Card> getFiles() {
        // A copy is returned so callers can iterate while other threads change the list.
        return new ArrayList<>(files);
    }

    public List<Card> listFiles() throws Status {
        return getFiles();
    }

    public synchronized List<KeyInfo> getFileInfos() throws Status {
        List<KeyInfo> infos = new ArrayList<>();
        for (Card card : files) {
            infos.add(new KeyInfo(card.getId(), card.getCardId(), card.getDefinitionId(), card.getStatus(),
                    card.getProperties(), card.getData()));
        }
        return infos;
    }

    public synchronized List<FileRecord> queryFiles(CardQuery query) throws Status {
        List<FileRecord> records = new ArrayList<>();
        for (Card card : files) {
            if (query.matches(card)) {
                // Only matching cards are converted; an empty result means no match, not an error.
                records.add(CardConverter.toFileRecord(card));
            }
        }
        return records;
    }

    public synchronized Card getFileByName(CardIdentifier identifier) throws Status {
        for (Card card : files) {
            // The first card with an equal type id and number wins.
            if (card.getCardId().equals(identifier)) {
                return card;
            }
        }
        throw notFound(identifier);
    }

    public synchronized Card getFile(CryptoParams params) throws Status {
        // A probe card with only the id set finds the held one, since Card equality looks only at
        // the id; the probe's null parts become empty.
        int index = files.indexOf(new Card(params.getFileId(), null, null, null, null, null));
        if (index < 0) {
            throw notFound(params);
        }
        return files.get(index);
    }

    public synchronized Card getFileByDefinitionId(FileDefinitionId definitionId) throws Status {
        for (Card card : files) {
            // definitionId must not be null, because equals is called on it; cards without a
            // definition id never match.
            if (definitionId.equals(card.getDefinitionId())) {
                return card;
            }
        }
        throw notFound(definitionId);
    }

    /** The held instance of a card the caller names. */
    private Card held(Card card) throws Status {
        // The caller may pass another instance with the same id. Changes go to the held instance,
        // which is the one that gets saved.
        int index = files.indexOf(card);
        if (index < 0) {
            throw notFound(card.getId());
        }
        return files.get(index);
    }

    /** Stores a changed card and gives its state to the plugin. */
    private void save(Card card) throws Status {
        try {
            // Storing comes first, so the plugin is told only about a state that was stored. A
            // failed store leaves the plugin unchanged, while the in-memory change stays.
            sdk.storeCard(card);
            sdk.updateFileState(card);
        } catch (SdkException e) {
            throw new Status(e.getResponse());
        }
    }

    public synchronized void activateFile(Card card) throws Status {
        Card file = held(card);
        file.setActive(true);
        save(file);
    }

    public synchronized void setFileEnabled(Card card, boolean enabled) throws Status {
        Card file = held(card);
        file.setEnabled(enabled);
        save(file);
    }

    public synchronized void setFileMode(Card card, CardModeType type, boolean defaultMode) throws Status {
        Card file = held(card);
        file.setMode(type);
        file.setDefaultMode(defaultMode);
        save(file);
    }

    /** Back to the state of a newly deployed file: inactive, enabled, standard mode. */
    public synchronized void resetFileState(Card card) throws Status {
        Card file = held(card);
        file.setActive(false);
        file.setEnabled(true);
        file.setMode(CardModeType.STANDARD);
        file.setDefaultMode(false);
        save(file);
    }

    /** Drops a file from memory, storage and, when active, the plugin. */
    public synchronized void purgeFile(Card card) throws Status {
        // The card leaves memory first and stays gone even if removal from storage fails.
        files.remove(card);
        try {
            sdk.removeCard(card);
            // Only an active card is reported to the plugin, and it is reported as inactive.
            if (card.isActive()) {
                card.setActive(false);
                sdk.updateFileState(card);
            }
        } catch (SdkException e) {
            throw new Status(e.getResponse());
        }
    }

    public synchronized void clearFiles() {
        files.clear();
    }

    /**
     * Applies a file update from the backend: new files are added and announced, known ones take
     * the new status, properties and data, removed ones are purged; a full update also purges the
     * files it leaves out. An entry without id or identifier fails the update.
     */
    public void handleServerUpdate(KeyListener update) throws Status {
        List<Card> added = new ArrayList<>();
        synchronized (this) {
            Set<String> listed = new HashSet<>();
            for (KeyInfo info : update.getKeys()) {
                // The status is also required. Entries before a bad one have already been applied
                // when this throws.
                if (info.getId() == null || info.getIdentifier() == null || info.getStatus() == null) {
                    throw new Status(CoreUtils.createError(ErrorCode.WRONG_PARAMETER, "Incomplete file entry " + info));
                }
                listed.add(info.getId());
                Card card = new Card(info.getId(), info.getIdentifier(), info.getDefinitionId(), info.getStatus(),
                        info.getProperties() == null ? null : new HashMap<>(info.getProperties()), info.getData());
                int index = files.indexOf(card);
                // A REMOVED entry for an unknown id is ignored.
                if (info.getStatus() == FileStatus.REMOVED) {
                    if (index >= 0) {
                        purgeFile(files.get(index));
                    }
                } else if (index >= 0) {
                    // A known card keeps its identifier, definition id, active and enabled flags
                    // and mode; only status, properties and data change.
                    Card file = files.get(index);
                    file.setStatus(card.getStatus());
                    file.setProperties(card.getProperties());
                    file.setData(card.getData());
                    save(file);
                } else {
                    files.add(card);
                    save(card);
                    added.add(card);
                }
            }
            if (update.isFullUpdate()) {
                // Iterating over a copy lets purgeFile remove cards from the list during the loop;
                // ids listed as REMOVED are already gone from it.
                for (Card card : getFiles()) {
                    if (!listed.contains(card.getId())) {
                        purgeFile(card);
                    }
                }
            }
        }
        // Listeners are called after the lock is released. If any save or purge failed above, none
        // of the new cards is announced.
        for (Card card : added) {
            sdk.onCardAdded(card);
        }
    }
}
