package com.velnenor.home.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper class to track service commands and report them as stopped once finished.
 * <p/>
 * Also enforces order on the stopping of the commands.
 */
public class ServiceCommandTracker {

    /**
     * Interface used by helper class to notify the reference instance that it is time to stop the
     * service.
     */
    public interface ServiceStopper {

        /**
         * Notification from helper class to the service that the supplied startId are finished and
         * the service can be stopped.
         *
         * @param startId the startId to stop.
         */
        void onStopCommand(int startId);
    }

    private ServiceStopper mServiceStopper;

    /**
     * All started service commands are listed here. Commands that haven't had finishCommand
     * called will have finished set to false. Only commands that have had finishCommand
     * called and are first in the order can be removed.
     */
    private ArrayList<CommandInfo> mStartedCommands = new ArrayList<CommandInfo>();
    /**
     * startCommand and finishCommand may be called from different threads, and the stopper
     * callback also runs while this lock is held.
     */
    private Object mStartCommandLock = new Object();

    /**
     * Create a new command tracker.
     *
     * @param stopper the stopper to call when service should be destroyed.
     */
    public ServiceCommandTracker(ServiceStopper stopper) {
        mServiceStopper = stopper;
    }

    /**
     * Start a command from service.
     *
     * @param startId the id for the command to start.
     */
    public void startCommand(int startId) {
        synchronized (mStartCommandLock) {
            mStartedCommands.add(new CommandInfo(startId));
        }
    }

    /**
     * Finish a command from service.
     *
     * @param startId the id for the command to finish.
     */
    public void finishCommand(int startId) {
        synchronized (mStartCommandLock) {
            // Only the first command with this id is marked. An unknown id marks nothing but still
            // triggers the in-order stop pass.
            CommandInfo info = findCommand(startId);
            if (info != null) {
                info.finished = true;
            }

            stopFinishedCommandsInOrder();
        }
    }

    /**
     * Commands are stopped strictly in start order. A finished command waits behind any earlier
     * unfinished command, so stopping with a later startId cannot end the service while earlier
     * work is still running.
     */
    private void stopFinishedCommandsInOrder() {
        // Notify the stopper for the commands that have finished.
        final Iterator<CommandInfo> iterator = mStartedCommands.iterator();
        while (iterator.hasNext()) {
            final CommandInfo info = iterator.next();
            if (info.finished) {
                iterator.remove();
                mServiceStopper.onStopCommand(info.startId);
            } else {
                // If one item is not finished we need to wait with stopping.
                break;
            }
        }
    }

    private CommandInfo findCommand(int startId) {
        Iterator<CommandInfo> iterator = mStartedCommands.iterator();
        while (iterator.hasNext()) {
            CommandInfo info = iterator.next();
            if (info.startId == startId) {
                return info;
            }
        }
        return null;
    }

    /**
     * Internal info on started command.
     */
    private static class CommandInfo {
        public final int startId;
        public boolean finished;

        public CommandInfo(int startId) {
            this.startId = startId;
        }
    }
}
