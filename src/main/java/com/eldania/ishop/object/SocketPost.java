/*
 * Immutable task post: task id, three int fields, the user's id, nickname and photo, a float
 * price, a title and a task number.
 */
package com.eldania.ishop.object;

public class SocketPost
{
    public final String taskid;
    public final int needuser;
    public final int postuser;
    public final int isend;
    public final String userid;
    public final String usernick;
    public final String photo;

    public final float price;

    public final String title;
    public final String taskno;

    public SocketPost(String taskid, int needuser, int postuser, int isend, String userid, String usernick, String photo,float price,String title,String taskno)
    {
        this.taskid=taskid;
        this.needuser=needuser;
        this.postuser=postuser;
        this.isend=isend;
        this.userid=userid;
        this.usernick=usernick;
        this.photo=photo;
        this.price=price;
        this.title=title;
        this.taskno=taskno;
    }

    /**
     * Lists fields inside braces with string values in single quotes and leaves photo out, e.g.
     * {taskid='7', needuser=2, ...}.
     */
    @Override
    public String toString() {
        return "{" +
                "taskid='" + taskid + '\'' +
                ", needuser=" + needuser +
                ", postuser=" + postuser +
                ", isend=" + isend +
                ", userid='" + userid + '\'' +
                ", usernick='" + usernick + '\'' +
                ", price=" + price +
                ", title='" + title + '\'' +
                ", taskno='" + taskno + '\'' +
                '}';
    }
}
