/*
 * Manages one profile's folder on disk: the "profile.a3p" file plus the "rules" and "vars"
 * subfolders. The parsed Profile is loaded on demand through getProfile and cached together with
 * its RuleStore and ProfileVariablesStore. replaceProfile swaps in a new profile file by building
 * a complete new folder in a temporary private directory and carrying over rules and variables. It
 * then deletes the old folder and renames the new one into place. Failures surface as
 * SchedulerException, and the keepFileIfLoadingFails flag chooses between throwing and returning
 * null for a missing, mismatched or unparsable file.
 */
package com.dalrovia.droidcontrol.schedule.rules;

import android.content.Context;

import app.analytics.AppContext;
import app.profile.model.ConfiguredLocaleProvider;
import app.profile.model.Profile;
import app.profile.model.ProfileSettings;
import app.profile.parser.FormulaException;
import app.profile.parser.ProfileParser;

import com.dalrovia.droidcontrol.schedule.events.ProfileFilePrefs;
import com.dalrovia.util.fileio.FileUtils;
import com.dalrovia.util.fileio.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProfileStore {
    private static final Logger LOG;

    private final Context context;
    private final File profileDir;
    private final String profileId;
    private final File profileFile;
    /**
     * Holds the cached parsed profile, where null means it is not loaded yet or the last load
     * failed. delete resets it and replaceProfile replaces it.
     */
    private Profile currentProfile;
    /**
     * Built on the first getRules call and dropped by replaceProfile, so the next call binds to
     * the new profile.
     */
    private RuleStore cachedRules;
    private ProfileVariablesStore cachedVars;

    public ProfileStore(Context context, File profileDir, String profileId) {
        this.context = context;
        this.profileDir = profileDir;
        this.profileId = profileId;
        // The directory is created up front, so either a store always has a folder to write into
        // or the constructor throws.
        if (!this.profileDir.isDirectory() && !this.profileDir.mkdirs()) {
            throw new SchedulerException("Could not create profile directory " + this.profileDir);
        } else {
            this.profileFile = new File(this.profileDir, "profile.a3p");
            LOG.debug("Creating ProfileStore for file " + this.profileFile.getPath());
        }
    }

    /**
     * Copies the incoming file as "profile.a3p" into targetDir. Any copy IOException is wrapped in
     * a SchedulerException so that replaceProfile's cleanup catches it.
     */
    private final void importProfile(File importFile, File targetDir) {
        try {
            File targetFile = new File(targetDir, "profile.a3p");
            FileUtils.copyFile(importFile, targetFile);
            LOG.debug("Imported profile file " + targetFile.getPath());
        } catch (IOException e) {
            throw new SchedulerException(e);
        }
    }

    private final void copyVars(File oldDir, File newDir) {
        ProfileVariablesStore oldVars = new ProfileVariablesStore(new File(oldDir, "vars"));
        ProfileVariablesStore newVars = new ProfileVariablesStore(new File(newDir, "vars"));
        newVars.copyFrom(oldVars);
    }

    /**
     * Opens a RuleStore on each folder, each tied to its own profile. The new store then takes
     * over the old one's rules through migrateRulesFrom.
     */
    private final void copyRules(Profile oldProfile, File oldProfileDir, Profile newProfile, File newProfileDir) {
        RuleStore oldRuleStore = new RuleStore(this.context, new File(oldProfileDir, "rules"), oldProfile);
        RuleStore newRuleStore = new RuleStore(this.context, new File(newProfileDir, "rules"), newProfile);
        newRuleStore.migrateRulesFrom(oldRuleStore);
    }

    /**
     * When the flag is true, a missing file throws. When it is false, the miss is logged and null
     * is returned, which getProfile leaves uncached so a later call tries again.
     */
    private final Profile loadProfile(boolean keepFileIfLoadingFails) {
        if (!this.profileFile.isFile()) {
            if (keepFileIfLoadingFails) {
                throw new SchedulerException("Could not load profile " + this.profileId + "; file does not exist.");
            } else {
                LOG.debug("Could not load profile {}; file does not exist.", this.profileId);
                return null;
            }
        } else {
            return this.parseProfile(this.profileFile, keepFileIfLoadingFails);
        }
    }

    /**
     * Treats a parsed profile whose ID differs from this store's ID the same way as a parse error,
     * throwing or returning null by the flag. A read IOException always throws, whatever the flag
     * says.
     */
    private final Profile parseProfile(File profileFile, boolean keepFileIfLoadingFails) {
        try {
            Profile profile = (new ProfileParser(ConfiguredLocaleProvider.INSTANCE)).parse(new FileInputStream(profileFile));
            if (!java.util.Objects.equals(profile.getId(), this.profileId)) {
                if (keepFileIfLoadingFails) {
                    throw new SchedulerException("Actual profile ID " + profile.getId() + " does not match expected ID " + this.profileId);
                } else {
                    ProfileStore.LOG.info("Actual profile ID {} does not match expected ID {}", profile.getId(), this.profileId);
                    return null;
                }
            } else {
                return profile;
            }
        } catch (FormulaException e) {
            if (keepFileIfLoadingFails) {
                throw new SchedulerException("Error parsing profile data", e);
            } else {
                ProfileStore.LOG.info("Error parsing profile data");
                return null;
            }
        } catch (IOException e) {
            throw new SchedulerException("Error reading profile data", e);
        }
    }

    /**
     * Removes only the profile file and leaves the rules and vars folders in place. It clears the
     * cached profile so the next getProfile reloads from disk.
     */
    public final void delete() {
        if (this.profileFile.exists() && this.profileFile.delete()) {
            LOG.debug("Deleted profile file " + this.profileFile.getPath());
        }

        this.currentProfile = (Profile)null;
    }

    /**
     * The flag only matters while nothing is cached. Once a profile is held, it is returned
     * without rereading the file.
     */
    public final Profile getProfile(boolean keepFileIfLoadingFails) {
        if (this.currentProfile == null) {
            this.currentProfile = this.loadProfile(keepFileIfLoadingFails);
        }

        return this.currentProfile;
    }

    /**
     * Returns -1 when no profile loads or the profile has no settings. Otherwise the interval
     * value from the settings serves as the revision.
     */
    public final int getRevision() {
        int revision;
        Profile profile = this.getProfile(false);
        label32: {
            if (profile != null) {
                ProfileSettings metaInfo = profile.getSettings();
                if (metaInfo != null) {
                    revision = metaInfo.getInterval();
                    break label32;
                }
            }

            revision = -1;
        }

        return revision;
    }

    public final ProfileVariablesStore getVars() {
        ProfileVariablesStore vars =
                this.cachedVars != null ? this.cachedVars : (
                        this.cachedVars = new ProfileVariablesStore(new File(this.profileDir, "vars")));
        return vars;
    }

    public final byte[] readProfileBytes() {
        if (!this.profileFile.isFile()) {
            throw new SchedulerException("Could not load profile " + this.profileId + "; file does not exist.");
        } else {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                StreamUtils.copy(new FileInputStream(this.profileFile), byteArrayOutputStream);
                byte[] pfleOutputStream = byteArrayOutputStream.toByteArray();
                return pfleOutputStream;
            } catch (IOException e) {
                throw new SchedulerException("Error reading profile data", e);
            }
        }
    }

    public final RuleStore getRules() {
        RuleStore rules = this.cachedRules;
        if (rules == null) {
            Context ctx = this.context;
            File dir = this.profileDir;
            File rulesDir = new File(dir, "rules");
            // Loads in throwing mode, so asking for the rules of a missing or invalid profile
            // raises SchedulerException rather than building a RuleStore with a null profile.
            Profile profile = this.getProfile(true);
            rules = this.cachedRules = new RuleStore(ctx, rulesDir, profile);
        }

        return rules;
    }

    public final boolean replaceProfile(File newProfileFile, int expectedNewRevision) {
        Profile oldProfile = this.getProfile(false);
        // Only a strictly lower revision counts as a downgrade. An old revision of 6 with an
        // expected 5 returns false, while old 5 with expected 5 goes ahead.
        if (oldProfile != null && oldProfile.getSettings().getInterval() > expectedNewRevision) {
            Logger log = ProfileStore.LOG;
            ProfileSettings oldMetaInfo = oldProfile.getSettings();
            int oldRevision = oldMetaInfo.getInterval();
            Object newRevision = expectedNewRevision;
            String message = "Cannot downgrade profile revision from {} to {}";
            log.info(message, oldRevision, newRevision);
            return false;
        } else {
            // The new file is parsed in null-returning mode, so an unparsable file or a wrong ID
            // yields false. Its revision must then equal the expected one exactly.
            Profile newProfile = this.parseProfile(newProfileFile, false);
            if (newProfile != null) {
                if (newProfile.getSettings().getInterval() != expectedNewRevision) {
                    Logger log = ProfileStore.LOG;
                    ProfileSettings newMetaInfo = newProfile.getSettings();
                    log.info("Actual profile revision {} does not match specified profile revision {}", (Object)(newMetaInfo.getInterval()),
                            (Object)expectedNewRevision);
                    return false;
                } else {
                    // A directory named by a random UUID keeps this import apart from any other,
                    // and getDir creates it.
                    File tempImportDir = AppContext.getContext().getDir(UUID.randomUUID().toString(), Context.MODE_PRIVATE);
                    if (!tempImportDir.isDirectory() && !tempImportDir.mkdirs()) {
                        throw new SchedulerException("Error creating temp dir " + tempImportDir);
                    } else {
                        try {
                            this.importProfile(newProfileFile, tempImportDir);
                            // Rules and vars are copied only when an old profile exists, so a
                            // first import starts with empty folders.
                            if (oldProfile != null) {
                                this.copyRules(oldProfile, this.profileDir, newProfile, tempImportDir);
                                this.copyVars(this.profileDir, tempImportDir);
                            }

                            // The old folder has to be gone before renameTo can move the temporary
                            // one into its place.
                            FileUtils.deleteDirectory(this.profileDir);
                            if (!tempImportDir.renameTo(this.profileDir)) {
                                throw new SchedulerException("Error committing changes!");
                            } else {
                                // Caches the profile that was already parsed and drops the rule
                                // cache, because that RuleStore was bound to the old profile and
                                // folder.
                                this.currentProfile = newProfile;
                                this.cachedRules = (RuleStore) null;
                                Logger log = ProfileStore.LOG;
                                String newId = newProfile.getId();
                                Profile loadedProfile = this.currentProfile;
                                ProfileSettings loadedMetaInfo = loadedProfile.getSettings();
                                log.debug("Profile {} at revision {} loaded successfully", newId, loadedMetaInfo.getInterval());
                                ProfileFilePrefs.INSTANCE.logProfileUpdated(newProfile);
                                return true;
                            }
                        } catch (SchedulerException e) {
                            // Removes the partly built temporary folder before rethrowing.
                            FileUtils.deleteDirectory(tempImportDir);
                            throw e;
                        }
                    }
                }
            } else {
                return false;
            }
        }
    }

    static {
        LOG = LoggerFactory.getLogger("ProfileStore");
    }
}
