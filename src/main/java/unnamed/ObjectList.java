/*
 * A growable list of objects backed by an array that starts at 8 slots and doubles when full. get
 * and removeAt check the index against size, not capacity. contains compares with equals, and for
 * a null argument it matches null entries.
 */
package unnamed;

public final class ObjectList {
    public Object[] elements;
    public int size;

    public ObjectList() {
        this(8);
    }

    private ObjectList(int capacity) {
        this.elements = new Object[capacity];
        this.size = 0;
    }

    // 判断集合是否包含指定对象
    public final boolean contains(Object obj) {
        if (indexOf(obj, 0) != -1) return true;
        return false;
    }

    // 获取指定索引位置的对象
    public final Object get(int index) {
        if (index >= size || index < 0) throw new ArrayIndexOutOfBoundsException(index);
        return elements[index];
    }

    // 向集合添加一个对象
    public final void add(Object obj) {
        if (size >= elements.length) grow();
        // Adding a ninth item to a fresh list first grows elements from 8 to 16 slots.
        elements[size++] = obj;
    }

    // 删除指定索引位置的对象
    public final void removeAt(int index) {
        if (index >= size || index < 0) throw new ArrayIndexOutOfBoundsException(index);
        size--;
        // Shifts the tail left by one. With size 5 and index 2, size becomes 4 and elements 3 and
        // 4 move to slots 2 and 3. The spare last slot is then cleared.
        System.arraycopy(elements, index + 1, elements, index, size - index);
        elements[size] = null;
    }

    private int indexOf(Object obj, int startIndex) {
        int i;
        if (obj == null) {//检验是否为空对象
            for (i = startIndex; i < size; i++) if (elements[i] == null) return i;
            return -1;
        }
        //非空则逐个用 equals 比较
        for (i = startIndex; i < size; i++) if (obj.equals(elements[i])) return i;
        return -1;
    }

    private void grow() {
        Object[] newElements = new Object[(elements.length << 1)];//左移1位即扩容一倍
        System.arraycopy(elements, 0, newElements, 0, elements.length);//将原来对象数组数据移过去
        elements = null;
        elements = newElements;
    }

    public final boolean isEmpty() {
        if (size == 0) return true;
        return false;
    }
}
