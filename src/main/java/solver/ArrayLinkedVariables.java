package solver;

import java.util.Arrays;

/*
 * класс, хранящий переменные строки ЛП-задачи в виде связного списка на массивах
 * переменные в списке упорядочены по возрастанию их идентификаторов
 *
 * массив вещественных чисел float[] хранит коэффициенты, стоящие перед переменными
 * один массив int[] хранит идентификаторы переменных в ячейках списка,
 * другой массив int[] хранит индекс следующей ячейки связного списка
 * */
public class ArrayLinkedVariables implements LinearRow.RowVariables {
    // значения, по модулю меньшие этого порога, считаются равными нулю
    private static float epsilon = 0.001f;
    // кэш решателя, из которого переменные берутся по идентификатору
    protected final Cache cache;
    // Счётчик заполненных ячеек в связном списке
    int size = 0;
    // текущая ёмкость массивов, удваивается при их заполнении
    private int capacity = 8;
    private SolverVariable lastVariable = null;
    // идентификаторы переменных в ячейках списка, -1 отмечает освобождённую ячейку
    private int[] variableIds = new int[capacity];
    // индекс следующей ячейки связного списка, -1 у последней ячейки
    private int[] nextIndices = new int[capacity];
    // массив значения коэффициентов у переменных в таблице базисов одной строки
    private float[] values = new float[capacity];
    // указатель на лицевую часть связного списка
    private int head = -1;
    // указатель на хвостовую часть связного списка
    private int tail = -1;
    // булевская переменная, оповещающая о том, что таблица базисов заполнена от края и до края
    private boolean full = false;
    // указатель на строку, в которой находится таблица коэффициетов
    private final LinearRow owner;

    /**
     * The owner row is what variables are attached to and detached from on insert and removal. The
     * arrays start at capacity 8.
     */
    ArrayLinkedVariables(LinearRow row, Cache cache) {
        this.owner = row;
        this.cache = cache;
    }

    /*
        Тривиальное взятие переменной из таблицы отсортированных базисных переменных
        переменные ищется с помощью линейного перебора с учётом порядка переменных
        @param variable переменная, которую мы хотим найти
        @return возвращает значение найденной переменно, либо 0, если переменной не нашлось
    */
    @Override
    public final float getVariableValue(SolverVariable variable) {
        // As in every walk in this class, counting up to size bounds the loop regardless of the
        // links. An absent variable reads as 0.
        int index = head;
        int counter = 0;
        while (index != -1 && counter < size) {
            if (variableIds[index] == variable.id) {
                return values[index];
            }
            index = nextIndices[index];
            counter++;
        }
        return 0;
    }

    /* Прибавление значения к коэффициенту переменной
       переменная, коэффициент которой стал близким к нулю, удаляется из списка
    */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void addVariable(SolverVariable variable, float value, boolean isInBasis) {
        // значения, близкие к нулю, не добавляются
        if (!(value > -epsilon && value < epsilon)) {
            // With epsilon 0.001 an increment of 0.0005 is dropped entirely, while 0.002 is
            // applied.
            int index = head;
            // An empty list always starts in cell 0, whatever cells were used before.
            if (index == -1) {
                head = 0;
                values[head] = value;
                variableIds[head] = variable.id;
                nextIndices[head] = -1;
                variable.usageCount++;
                variable.addToRow(owner);
                size++;
                if (!full) {
                    tail++;
                    if (tail >= variableIds.length) {
                        full = true;
                        tail = variableIds.length - 1;
                    }
                }
            } else {
                int counter = 0;
                int previousIndex = -1;
                while (index != -1 && counter < size) {
                    int currentVariableId = variableIds[index];
                    if (currentVariableId == variable.id) {
                        values[index] += value;
                        // A sum within epsilon is snapped to exactly 0 so the next check drops the
                        // cell. For example, 0.5 plus -0.4995 leaves about 0.0005, and the
                        // variable is removed.
                        if (values[index] > -epsilon && values[index] < epsilon) {
                            values[index] = 0;
                        }
                        if (values[index] == 0) {
                            // Because ids ascend, the last cell with a smaller id is the direct
                            // predecessor, so previousIndex can be used for unlinking here.
                            if (index == head) {
                                head = nextIndices[index];
                            } else {
                                nextIndices[previousIndex] = nextIndices[index];
                            }
                            // The row link is dropped only for basis updates, while usageCount and
                            // size always decrease.
                            if (isInBasis) {
                                variable.removeFromRow(owner);
                            }
                            if (full) {
                                tail = index;
                            }
                            variable.usageCount--;
                            size--;
                        }
                        return;
                    }
                    // Only smaller ids advance previousIndex, so it ends at the insertion point.
                    // With ids 2, 5, 9 and new id 7 it stays on the 5 cell, and 7 goes between 5
                    // and 9. It stays -1 when the new id is the smallest, which makes the new cell
                    // the head.
                    if (currentVariableId < variable.id) {
                        previousIndex = index;
                    }
                    index = nextIndices[index];
                    counter++;
                }

                // Choosing the new cell: when not full, the cell after tail; when full, the tail
                // cell if it was freed, otherwise past the end.
                int newIndex = tail;
                if (full) {
                    if (variableIds[tail] != -1) {
                        newIndex = variableIds.length;
                    }
                } else {
                    newIndex = tail + 1;
                }
                // Past the end but with fewer used cells than the array holds, a cell marked -1 is
                // reused instead of growing.
                if (newIndex >= variableIds.length && size < variableIds.length) {
                    for (int j = 0; j < variableIds.length; j++) {
                        if (variableIds[j] == -1) {
                            newIndex = j;
                            break;
                        }
                    }
                }
                // Otherwise the arrays double and the new cell is the first fresh one. Capacity 8
                // becomes 16, the cell is 8, and tail goes from 7 to 8.
                if (newIndex >= variableIds.length) {
                    newIndex = variableIds.length;
                    capacity *= 2;
                    full = false;
                    tail = newIndex - 1;
                    values = Arrays.copyOf(values, capacity);
                    variableIds = Arrays.copyOf(variableIds, capacity);
                    nextIndices = Arrays.copyOf(nextIndices, capacity);
                }
                variableIds[newIndex] = variable.id;
                values[newIndex] = value;
                if (previousIndex != -1) {
                    nextIndices[newIndex] = nextIndices[previousIndex];
                    nextIndices[previousIndex] = newIndex;
                } else {
                    nextIndices[newIndex] = head;
                    head = newIndex;
                }
                variable.usageCount++;
                variable.addToRow(owner);
                size++;
                if (!full) {
                    tail++;
                }
                // tail never points past the array. Reaching the end marks the list full, so later
                // inserts look for freed cells.
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
        }
    }

    /*
    взятие переменной по её порядковому номеру в списке
    */
    @SuppressWarnings("ConstantConditions")
    @Override
    public SolverVariable getVariableAt(int index) {
        // Position is counted along the links, not the array, so this costs O(index). An index at
        // or beyond size gives null.
        int currentIndex = head;
        int currentItem = 0;
        while (currentIndex != -1 && currentItem < size) {
            if (currentItem == index) {
                return cache.variables[variableIds[currentIndex]];
            }
            currentIndex = nextIndices[currentIndex];
            currentItem++;
        }
        return null;
    }

    /*
    взятие количества переменных в списке
    */
    @Override
    public int size() {
        return size;
    }

    /*
    очистка списка с отвязкой всех его переменных от этой строки
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public final void clear() {
        // Each listed variable is detached from the owner row, and usageCount is not changed here.
        // Array contents and capacity stay and are overwritten by later inserts.
        int currentIndex = head;
        int current = 0;
        while (currentIndex != -1 && current < size) {
            SolverVariable variable = cache.variables[variableIds[currentIndex]];
            if (variable != null) {
                variable.removeFromRow(owner);
            }
            currentIndex = nextIndices[currentIndex];
            current++;
        }
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    /*
    установка коэффициента переменной, нулевое значение удаляет переменную из списка
    */
    @SuppressWarnings("ConstantConditions")
    @Override
    public final void putVariable(SolverVariable variable, float value) {
        // Only an exact 0 removes, unlike the epsilon test in addVariable, so 0.0005 is stored
        // here. Removal always detaches from the owner row.
        if (value == 0) {
            removeVariable(variable, true);
            return;
        }
        int index = head;
        if (index == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.usageCount++;
            variable.addToRow(owner);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
        } else {
            int counter = 0;
            int previousIndex = -1;
            while (index != -1 && counter < size) {
                int currentVariableId = variableIds[index];
                if (currentVariableId == variable.id) {
                    // An existing entry is overwritten in place. usageCount and row links stay as
                    // they are.
                    values[index] = value;
                    return;
                }
                if (currentVariableId < variable.id) {
                    previousIndex = index;
                }
                index = nextIndices[index];
                counter++;
            }

            int newIndex = tail;
            if (full) {
                if (variableIds[tail] != -1) {
                    newIndex = variableIds.length;
                }
            } else {
                newIndex = tail + 1;
            }
            if (newIndex >= variableIds.length && size < variableIds.length) {
                for (int j = 0; j < variableIds.length; j++) {
                    if (variableIds[j] == -1) {
                        newIndex = j;
                        break;
                    }
                }
            }
            if (newIndex >= variableIds.length) {
                newIndex = variableIds.length;
                capacity *= 2;
                full = false;
                tail = newIndex - 1;
                values = Arrays.copyOf(values, capacity);
                variableIds = Arrays.copyOf(variableIds, capacity);
                nextIndices = Arrays.copyOf(nextIndices, capacity);
            }
            variableIds[newIndex] = variable.id;
            values[newIndex] = value;
            if (previousIndex != -1) {
                nextIndices[newIndex] = nextIndices[previousIndex];
                nextIndices[previousIndex] = newIndex;
            } else {
                nextIndices[newIndex] = head;
                head = newIndex;
            }
            variable.usageCount++;
            variable.addToRow(owner);
            size++;
            if (!full) {
                tail++;
            }
            // Unlike addVariable, full is also set once size reaches the array length.
            if (size >= variableIds.length) {
                full = true;
            }
            if (tail >= variableIds.length) {
                full = true;
                tail = variableIds.length - 1;
            }
        }
    }

    /*
    подстановка строки: её переменная удаляется из списка, а переменные строки добавляются
    с коэффициентами, умноженными на значение удалённой переменной
    @return значение удалённой переменной
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public float addFromRow(LinearRow row, boolean isInBasis) {
        // The coefficient is read first because removal unlinks its cell. With 2 for x and row x =
        // 3a - b, 6 is added to a and -2 to b, summed with any existing coefficients. If x is
        // absent, value is 0, every product falls under epsilon, and nothing is added.
        float value = getVariableValue(row.variable);
        removeVariable(row.variable, isInBasis);
        LinearRow.RowVariables variables = row.variables;
        int currentSize = variables.size();
        for (int i = 0; i < currentSize; i++) {
            SolverVariable variable = variables.getVariableAt(i);
            addVariable(variable, variables.getVariableValue(variable) * value, isInBasis);
        }
        return value;
    }

    /*
        Удаление переменной из списка, при isInBasis переменная также отвязывается от текущей строки

        @return коэффициент удалённой переменной, либо 0, если переменной не нашлось
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public final float removeVariable(SolverVariable variable, boolean isInBasis) {
        if (lastVariable == variable) {
            lastVariable = null;
        }
        int index = head;
        if (index == -1) {
            return 0;
        }
        int previousIndex = -1;
        int current = 0;
        while (index != -1 && current < size) {
            int currentVariableId = variableIds[index];
            if (currentVariableId == variable.id) {
                // Here previousIndex follows every visited cell, because unlinking needs the
                // direct predecessor.
                if (index == head) {
                    head = nextIndices[index];
                } else {
                    nextIndices[previousIndex] = nextIndices[index];
                }
                if (isInBasis) {
                    variable.removeFromRow(owner);
                }
                variable.usageCount--;
                size--;
                // -1 marks the cell free for the scan in the insert paths. When full, tail moves
                // to it so the next insert reuses it first.
                variableIds[index] = -1;
                if (full) {
                    tail = index;
                }
                // The coefficient is still in the freed cell and is returned as the removed value.
                return values[index];
            }
            previousIndex = index;
            index = nextIndices[index];
            current++;
        }
        return 0;
    }

    /*
     * умножение всех коэффициентов в списке на -1
     */
    @Override
    public void invertSigns() {
        int index = head;
        int current = 0;
        while (index != -1 && current < size) {
            values[index] *= -1;
            index = nextIndices[index];
            current++;
        }
    }

    /*
     * взятие коэффициента по порядковому номеру переменной в списке
     * */
    @Override
    public float valueAt(int index) {
        int currentIndex = head;
        int current = 0;
        while (currentIndex != -1 && current < size) {
            if (current == index) {
                return values[currentIndex];
            }
            currentIndex = nextIndices[currentIndex];
            current++;
        }
        return 0;
    }

    /*
        высвечивание всех аргументов, находящихся в таблице, а также соответствующих им коэффициентам

        @return строка со всеми аргументами и коэффициентами
    */
    @SuppressWarnings("ConstantConditions")
    @Override
    public String toString() {
        String ret = "";
        int index = head;
        int current = 0;
        while (index != -1 && current < size) {
            ret += " -> ";
            ret += values[index] + " : ";
            // Each entry reads as " -> ", the coefficient, " : ", then the variable's own text.
            ret += cache.variables[variableIds[index]];
            index = nextIndices[index];
            current++;
        }
        return ret;
    }

    /*
    деление всех коэффициентов в списке на заданное значение
    */
    @Override
    public void divideAll(float value) {
        int currentIndex = head;
        int currentItem = 0;
        while (currentIndex != -1 && currentItem < size) {
            // Dividing by 0 gives infinite or NaN coefficients under float rules. Values that fall
            // below epsilon are kept, not removed.
            values[currentIndex] /= value;
            currentIndex = nextIndices[currentIndex];
            currentItem++;
        }
    }

    /*
        Проверка наличия переменной в списке линейным перебором, то есть за O(n)
     */
    @Override
    public boolean containsVariable(SolverVariable variable) {
        if (head == -1) {
            return false;
        }
        int currentIndex = head;
        int currentItem = 0;
        while (currentIndex != -1 && currentItem < size) {
            if (variableIds[currentIndex] == variable.id) {
                return true;
            }
            currentIndex = nextIndices[currentIndex];
            currentItem++;
        }
        return false;
    }

}
