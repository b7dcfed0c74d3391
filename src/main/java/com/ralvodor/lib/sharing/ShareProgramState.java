/*
 * Supplies the wording for sharing a program, with one constant for a program just started and one
 * for a program just completed. Each constant gives four texts: an email subject, an email opening
 * line, a Facebook message and a Facebook description. EmailShareUtil reads the subject and the
 * opening line through the state it is given. The subject and Facebook message read
 * program.mProgramTemplate.mName, so the program and its template must be non-null there, while
 * the opening line ignores the program.
 */
package com.ralvodor.lib.sharing;

import android.content.Context;

import com.ralvodor.lib.R;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.ProgramInstance;

public enum ShareProgramState {
    STARTED() {
        @Override
        public String getShareEmailSubject(Context context, ProgramInstance program) {
            return String.format(context.getString(R.string.share_started_program_email_subject),
                    program.mProgramTemplate.mName);
        }

        @Override
        public String getShareEmailHeader(Context context, ProgramInstance program) {
            return context.getString(R.string.share_started_program_email_body_prefix);

        }

        @Override
        public String getShareFacebookMessage(Context context, ProgramInstance program) {
            return String.format(context.getString(R.string.facebook_share_just_started_this_program), program.mProgramTemplate.mName);

        }

        // This method takes no Context and reads its string through RalvodorApplication's
        // application-wide context instead.
        @Override
        public String getShareFacebookDescription() {
            return RalvodorApplication.getContext().getString(R.string.facebook_share_started_program_description);

        }

    },
    COMPLETED() {
        @Override
        public String getShareEmailSubject(Context context, ProgramInstance program) {
            return String.format(context.getString(R.string.share_completed_program_email_subject),
                    program.mProgramTemplate.mName);
        }

        @Override
        public String getShareEmailHeader(Context context, ProgramInstance program) {
            return context.getString(R.string.share_completed_program_email_body_prefix);
        }

        @Override
        public String getShareFacebookMessage(Context context, ProgramInstance program) {
            return String.format(context.getString(R.string.facebook_share_just_completed_this_program), program.mProgramTemplate.mName);
        }

        @Override
        public String getShareFacebookDescription() {
            return RalvodorApplication.getContext().getString(R.string.facebook_share_completed_program_description);
        }
    };


    /**
     * Declaring the four methods abstract forces every constant to implement all of them. A new
     * state cannot compile until it supplies every text.
     */
    public abstract String getShareEmailSubject(Context context, ProgramInstance program);
    public abstract String getShareEmailHeader(Context context, ProgramInstance program);
    public abstract String getShareFacebookMessage(Context context, ProgramInstance program);
    public abstract String getShareFacebookDescription();
}
