/*
 * Decides teacher status through Users.isTeacher and keeps a teacherMode flag that is false until
 * set. The flag can be derived from a user or set directly, and isTeacher never changes it.
 */
package de.dortevo.university.mobile.languageapplication.management;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;

public class TeacherManager
{
    private boolean teacherMode;

    public TeacherManager()
    {
    }

    public boolean isTeacher(User user)
    {
        return Users.isTeacher(user);
    }

    public void setTeacherMode(User user)
    {
        this.teacherMode = Users.isTeacher(user);
    }

    public void setTeacherMode(boolean teacherMode)
    {
        this.teacherMode = teacherMode;
    }

    public boolean isTeacherMode()
    {
        return this.teacherMode;
    }
}
