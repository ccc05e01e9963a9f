/*
 * Holds an ffmpeg argument list as one newline-joined string that the nested Builder builds step
 * by step and getCommandList splits back into separate arguments. Being Parcelable, it can travel
 * inside an Intent; only that single string is written to and read from the Parcel. The Builder
 * adds a leading dash to options that lack one and trims each token, and build() trims the whole
 * string to drop the separator placed before the first token.
 */
package com.obdanex.fmpegmediaconverter.ffmpeg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A class to represent ffmpeg commands.
 */
public class Command implements Parcelable {
    /**
     * Arguments are joined with a newline, so an argument that itself contains a newline comes
     * back as two entries from getCommandList.
     */
    private static final String COMMAND_SEPARATOR = "\n";
    private String mCommand;

    private Command(String command) {
        mCommand = command;
    }


    /**
     * Builds a new list on each call; for an empty command the list holds a single empty string.
     */
    public ArrayList<String> getCommandList() {
        return new ArrayList<String>(Arrays.asList(mCommand.split(COMMAND_SEPARATOR)));
    }

    public String getCommandChain() {
        return mCommand;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mCommand);
    }

    protected Command(Parcel in) {
        this.mCommand = in.readString();
    }

    public static final Parcelable.Creator<Command> CREATOR = new Parcelable.Creator<Command>() {
        @Override
        public Command createFromParcel(Parcel source) {
            return new Command(source);
        }

        @Override
        public Command[] newArray(int size) {
            return new Command[size];
        }
    };


    /**
     * A builder for the {@link Command} class helping build ffmpegs commands
     * to {@link Command} objects which can then be use when running
     * command through {@link FmpegMgr}
     */
    public static class Builder {
        private static final String OPTION_PREFIX = "-";
        StringBuilder commandBuilder;

        public Builder() {
            commandBuilder = new StringBuilder();
        }

        /**
         * addCommand("i", "in.mp4") appends a newline, -i, a newline and in.mp4; a null option
         * adds nothing, and its value is dropped with it.
         */
        public Builder addCommand(String option, String value) {
            if (option != null) {
                commandBuilder
                        .append(COMMAND_SEPARATOR);

                if (!option.startsWith(OPTION_PREFIX)) {
                    commandBuilder.append(OPTION_PREFIX);
                }

                commandBuilder
                        .append(option.trim());
                if (value != null) {
                    commandBuilder
                            .append(COMMAND_SEPARATOR)
                            .append(value.trim());
                }
            }
            return this;
        }

        public Builder addOption(String option) {
            if (option != null) {
                commandBuilder
                        .append(COMMAND_SEPARATOR);

                if (!option.startsWith(OPTION_PREFIX)) {
                    commandBuilder.append(OPTION_PREFIX);
                }

                commandBuilder
                        .append(option.trim());
            }
            return this;
        }

        /**
         * Adds a bare argument, such as an output path, with no dash prefix; a null value adds
         * nothing.
         */
        public Builder addValue(String value) {
            if (value != null) {
                commandBuilder
                        .append(COMMAND_SEPARATOR)
                        .append(value.trim());
            }
            return this;
        }

        /**
         * Every token is preceded by a separator, so this trim removes the newline in front of the
         * first one and the list does not start with an empty entry.
         */
        public Command build() {
            String command = commandBuilder.toString();
            command = command.trim();
            return new Command(command);
        }
    }
}
