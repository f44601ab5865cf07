package io.daltadex.staffapp.feature.daltadex.mps.shell

import io.daltadex.sdk.fake.FakeObject
import io.daltadex.sdk.recognizer.NormalizedRect
import io.daltadex.staffapp.feature.daltadex.integration.OrderRef
import io.daltadex.staffapp.feature.daltadex.integration.ProductRef

/** Fixed ids and reference data for the demo shell. */
internal object ShellData {

    const val DEVICE_ID = "shell-device"
    const val STORE_ID = "R-DEMO"
    const val EMPLOYEE_ID = "00001234"
    const val SELECTION_ID = "selection"
    const val CELL_ID = "B-12"
    const val SECTOR_ID = "S-7"
    const val ZONE_ID = "A-3"
    const val SECTOR_2_ID = "S-8"

    // The demo domain the prototype runs on.

    val order = OrderRef("o-4821", "6002674821", places = 2, priority = 1)

    // The "to collect" films (disband): orders of the first sector.
    val sectorOrders = listOf(
        OrderRef("o-1111", "6002671111"),
        OrderRef("o-2222", "6002672222", priority = 1),
        OrderRef("o-3333", "6002673333"),
    )

    /**
     * As with sectorOrders, orders picks these entries by index, so reordering this list reassigns
     * the customer names.
     */
    val sector2Orders = listOf(
        OrderRef("o-4803", "6002674803"),
        OrderRef("o-4870", "6002674870", places = 2),
    )

    // The pickup sectors for the Disband page: VALUES ARE ORDERS, not counts.
    val sectors = listOf(SECTOR_ID to sectorOrders, SECTOR_2_ID to sector2Orders)

    // All orders of all sectors.
    val disbandOrders: List<OrderRef> = sectors.flatMap { it.second }

    val shoes = ProductRef("p-317", "317", isShoes = true)
    val shoesWhite = ProductRef("p-318", "318", isShoes = true)
    val bag = ProductRef("p-900", "900", isShoes = false)
    val products = listOf(shoes, shoesWhite, bag)
    /**
     * shoesWhite is left out, so the scene's "318" label is not an articul of this order.
     */
    val orderProducts = listOf(shoes, bag) // articuls of order o-4821

    /**
     * Entries reuse the OrderRef objects from order, sectorOrders and sector2Orders, so lookups
     * return those same instances.
     */
    val orders = listOf(
        ShellOrder(order, CELL_ID, "Иванов А."),
        ShellOrder(OrderRef("o-4822", "6002674822"), "B-14", "Петрова М."),
        ShellOrder(OrderRef("o-3175", "6002673175", places = 3), "C-02", "Смирнов Д."),
        ShellOrder(sectorOrders[0], SECTOR_ID, "Кузнецова Е."),
        ShellOrder(sectorOrders[1], SECTOR_ID, "Волков И."),
        ShellOrder(sectorOrders[2], SECTOR_ID, "Орлова Н."),
        ShellOrder(sector2Orders[0], SECTOR_2_ID, "Соколов П."),
        ShellOrder(sector2Orders[1], SECTOR_2_ID, "Лебедева О."),
    )

    /**
     * Only the varying products appear here, and bag is absent.
     */
    val shoeProducts = listOf(
        ShellShoes(shoes, "Runner X, чёрные", "EU 42", "3"),
        ShellShoes(shoesWhite, "Runner X, белые", "EU 41", "3"),
    )

    // Fake scene: the LABELS are the ids the fake recognizer reports.
    // Mixed into the order card: a neighboring id (an OTHER order, label "1111"),
    // the order's own number (label "4821"), a second articul (label "318")
    // and a free label ("6251").
    val scene = listOf(
        FakeObject("1111", NormalizedRect(0.26f, 0.14f, 0.46f, 0.19f)),
        FakeObject("3333", NormalizedRect(0.54f, 0.14f, 0.74f, 0.19f)),
        FakeObject("317", NormalizedRect(0.26f, 0.26f, 0.38f, 0.30f)),
        FakeObject("317", NormalizedRect(0.44f, 0.26f, 0.56f, 0.30f)),
        FakeObject("318", NormalizedRect(0.62f, 0.26f, 0.74f, 0.30f)),
        FakeObject("4821", NormalizedRect(0.38f, 0.315f, 0.62f, 0.355f)),
        FakeObject("4821", NormalizedRect(0.38f, 0.38f, 0.62f, 0.42f)),
        FakeObject("6251", NormalizedRect(0.40f, 0.46f, 0.60f, 0.50f)),
    )

    /**
     * Returns null for any id not in products.
     */
    fun productById(id: String): ProductRef? = products.firstOrNull { it.id == id }

    /**
     * Only ids listed in orders resolve. An unknown id gives null, and if ids repeat, the first
     * entry wins.
     */
    fun orderById(id: String): OrderRef? = orders.firstOrNull { it.ref.id == id }?.ref

    fun shellOrder(id: String): ShellOrder? = orders.firstOrNull { it.ref.id == id }
}
