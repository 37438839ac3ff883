// Stand-in for the Bmob SDK base row: findObjects fills objectId and the subclass's fields from the REST row.
package cn.bmob.v3;

public class BmobObject {
    String objectId;

    public String getObjectId() { return objectId; }
}
