package com.tellenix.glservice.main;

import com.tellenix.glservice.PublisherConfiguration;
import com.tellenix.glservice.db.H2DatabaseProperties;
import com.tellenix.glservice.types.Port;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.HostId;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * The values the command line gives the service and the commands sent to a running server.
 */
public interface CmdlineOptions {

	RunState getRunState();

	Port getListeningPort();

	Port getTlsListeningPort();

	HostId getActiveHostId();

	HostId getBackupServerId();

	HostId getOverrideHostId();

	List<ActivationId> getActivationIds();

	Boolean isCapabilityPollingDisabled();

	boolean getSslHostVerify();

	boolean getSslSelfSignedEnabled();

	H2DatabaseProperties getDatabaseProperties();

	boolean isResetDatabaseRequested();

	String getExtendedHostIdSuffix();

	String getServerAlias();

	File getOverrideDatabaseDirectory();

	boolean isPerformanceLoggingRequested();

	boolean isShowSqlEnabled();

	boolean isAnalyzeEnabled();

	Optional<String> getNativeDirectory();

	Path getSaveAsPath();

	PublisherConfiguration getPublisherConfiguration();
}
