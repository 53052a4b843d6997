#!/usr/bin/env python3
"""Stand-in for the marketplace's PHP API that the Mimevo Android app talks to.

Used for runs and tests of Mimevo. All state lives in memory and is seeded at
start: four categories, one seller (seller@mimevo.test / seller123), one buyer
(buyer@mimevo.test / buyer123) and four in-stock products of the seller.
Every answer is computed from that state.

Paystack is not rebuilt. POST /paystack/pay {"reference": ...} stands for the
customer paying on Paystack's page; only tests and tries call it, never the app.

Run: python3 stubs/marketplace_api.py --port 8080   (listens on 127.0.0.1 only)
"""

import argparse
import email
import hmac
import json
import mimetypes
import re
import secrets
import struct
import threading
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TOKEN_LIFETIME = 7 * 24 * 3600
DELIVERY_FEE = 1500.0
CURRENCY = "NGN"
IMAGE_FIELDS = ("product_images[]",)

LOCK = threading.RLock()
USERS, TOKENS, CATEGORIES, PRODUCTS, UPLOADS = {}, {}, {}, {}, {}
CARTS, ORDERS, IDEMPOTENCY = {}, {}, {}
COUNTERS = {"user": 0, "product": 0, "cart": 0, "cart_item": 0, "order": 0}


class ApiError(Exception):
    """A refusal: HTTP status plus the message the app shows."""

    def __init__(self, status, message, extra=None):
        super().__init__(message)
        self.status, self.message, self.extra = status, message, extra or {}


# ---------------------------------------------------------------- helpers

def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%d %H:%M:%S")


def next_id(kind):
    COUNTERS[kind] += 1
    return COUNTERS[kind]


def money(value):
    return round(float(value), 2)


def to_int(value, default=None):
    try:
        return int(str(value).strip())
    except (TypeError, ValueError):
        return default


def to_float(value, default=None):
    try:
        number = float(str(value).strip())
    except (TypeError, ValueError):
        return default
    return number if number == number and abs(number) != float("inf") else default


def text(value):
    return "" if value is None else str(value).strip()


def make_png(rgb, size=8):
    """A tiny valid solid-colour PNG."""
    def chunk(kind, data):
        crc = zlib.crc32(kind + data) & 0xFFFFFFFF
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", crc)
    rows = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    header = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)  # 8-bit RGB
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows))
            + chunk(b"IEND", b""))


def store_upload(data, filename="", content_type=""):
    """Keeps an uploaded file in memory; returns its path relative to the base URL."""
    ext = (re.search(r"\.([A-Za-z0-9]{1,5})$", filename or "") or [None, ""])[1].lower()
    if not ext:
        ext = (mimetypes.guess_extension(content_type or "") or ".jpg").lstrip(".")
    name = f"product-{secrets.token_hex(6)}.{ext}"
    UPLOADS[name] = (data, content_type or mimetypes.guess_type(name)[0] or "application/octet-stream")
    return f"uploads/{name}"


def paginate(items, page, limit):
    total = len(items)
    pages = max(1, -(-total // limit))
    return items[(page - 1) * limit: page * limit], total, pages


def page_args(query, default_limit):
    page = max(1, to_int(query.get("page"), 1) or 1)
    limit = min(100, max(1, to_int(query.get("limit"), default_limit) or default_limit))
    return page, limit


def parse_multipart(content_type, body):
    """Splits a multipart/form-data body into ({name: text}, [(name, filename, type, bytes)])."""
    match = re.search(r'boundary="?([^";]+)"?', content_type)
    if not match:
        raise ApiError(400, "Malformed multipart body: no boundary.")
    fields, files = {}, []
    for chunk in body.split(b"--" + match.group(1).encode())[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk.removeprefix(b"\r\n").partition(b"\r\n\r\n")
        data = data.removesuffix(b"\r\n")
        part = email.message_from_string(head.decode("utf-8", "replace") + "\r\n\r\n")
        name = part.get_param("name", header="content-disposition")
        filename = part.get_filename()
        if name is None:
            continue
        if filename is not None:
            files.append((name, filename, part.get_content_type(), data))
        else:
            fields[name] = data.decode("utf-8", "replace")
    return fields, files


# ---------------------------------------------------------------- seed

def seed():
    for name, description in [("Grains", "Rice, maize, millet and other grains"),
                              ("Vegetables", "Fresh vegetables and leafy greens"),
                              ("Fruits", "Seasonal fresh fruits"),
                              ("Tubers", "Yam, cassava, cocoyam and potatoes")]:
        cid = len(CATEGORIES) + 1
        CATEGORIES[cid] = {"id": cid, "name": name, "slug": name.lower(),
                           "description": description, "status": "active"}
    seller = add_user("Ada Seller", "seller@mimevo.test", "+2348030000001", "seller123", "seller",
                      business_name="Ada Farms", city="Ibadan", state="Oyo", verification_status="verified")
    add_user("Bayo Buyer", "buyer@mimevo.test", "+2348030000002", "buyer123", "buyer", city="Lagos", state="Lagos")
    for cid, name, desc, price, old, stock, unit, rgb in [
        (1, "Ofada Rice 5kg", "Stone-free local ofada rice, 5kg bag.", 8500, 9000, 25, "bag", (200, 170, 90)),
        (2, "Fresh Tomatoes Basket", "Firm Roma tomatoes picked this week.", 12000, None, 10, "basket", (220, 40, 40)),
        (3, "Sweet Pineapples", "Ripe Edo pineapples, sold per piece.", 1500, None, 40, "piece", (240, 200, 30)),
        (4, "Abuja Yam Tubers", "Large white yam tubers from Benue.", 3500, None, 5, "tuber", (150, 110, 70)),
    ]:
        image = store_upload(make_png(rgb), "seed.png", "image/png")
        product = add_product(seller["id"], cid, name, desc, price, stock, unit, 1, [image])
        product["old_price"] = float(old) if old else None


def add_user(name, email_address, phone, password, role, business_name=None, city=None, state=None,
             verification_status=None):
    uid = next_id("user")
    USERS[uid] = {"id": uid, "name": name, "email": email_address.lower(), "phone": phone,
                  "password": password, "role": role, "business_name": business_name, "city": city,
                  "state": state, "logistics_approved": 0, "created_at": now(),
                  "verification_status": verification_status or ("pending" if role == "seller" else None)}
    return USERS[uid]


def add_product(seller_id, category_id, name, description, price, stock, unit, moq, images):
    pid = next_id("product")
    stamp = now()
    PRODUCTS[pid] = {"id": pid, "seller_id": seller_id, "category_id": category_id, "name": name,
                     "description": description, "price": float(price), "old_price": None,
                     "currency": CURRENCY, "stock": int(stock), "unit": unit, "moq": int(moq),
                     "images": list(images), "status": "active", "created_at": stamp, "updated_at": stamp}
    return PRODUCTS[pid]


# ---------------------------------------------------------------- JSON shapes

def is_available(product):
    return product["status"] == "active" and product["stock"] > 0


def image_path(product):
    return product["images"][0] if product["images"] else None


def image_url(base, product):
    path = image_path(product)
    return base + path if path else None


def product_json(product, base):
    seller = USERS[product["seller_id"]]
    category = CATEGORIES.get(product["category_id"]) or {}
    return {
        "id": product["id"], "name": product["name"], "description": product["description"],
        "price": product["price"], "old_price": product["old_price"], "currency": product["currency"],
        "image": image_path(product), "public_image_url": image_url(base, product),
        "category_info": {"id": category.get("id"), "name": category.get("name"), "slug": category.get("slug")},
        "seller": {"id": seller["id"], "name": seller["name"], "business_name": seller["business_name"],
                   "city": seller["city"], "state": seller["state"],
                   "verification_status": seller["verification_status"],
                   "verified": seller["verification_status"] == "verified"},
        "stock_quantity": product["stock"], "in_stock": product["stock"] > 0,
        "available": is_available(product), "quantity": product["stock"], "effective_price": product["price"],
    }


def seller_product_json(product, base):
    category = CATEGORIES.get(product["category_id"]) or {}
    return {
        "id": product["id"], "name": product["name"], "description": product["description"],
        "price": product["price"], "currency": product["currency"], "quantity": product["stock"],
        "unit": product["unit"], "minimum_order_quantity": product["moq"], "status": product["status"],
        "image": image_path(product), "public_image_url": image_url(base, product),
        "category_id": product["category_id"], "category_name": category.get("name"),
        "seller_id": product["seller_id"], "user_id": product["seller_id"],
        "created_at": product["created_at"], "updated_at": product["updated_at"],
    }


def cart_for(user_id):
    if user_id not in CARTS:
        CARTS[user_id] = {"id": next_id("cart"), "items": {}, "created_at": now(), "updated_at": now()}
    return CARTS[user_id]


def item_json(line, product_id):
    product = PRODUCTS[product_id]
    return {"cart_item_id": line["id"], "product_id": product_id, "quantity": line["quantity"],
            "unit_price": product["price"], "line_total": money(product["price"] * line["quantity"]),
            "currency": product["currency"]}


def line_json(line, product_id, base):
    product = PRODUCTS[product_id]
    quantity = line["quantity"]
    return {
        **item_json(line, product_id), "created_at": line["created_at"], "updated_at": line["updated_at"],
        "product": {"id": product_id, "name": product["name"], "sku": f"MMV-P{product_id:05d}",
                    "brand": USERS[product["seller_id"]]["business_name"], "image": image_url(base, product),
                    "status": product["status"], "stock_available": product["stock"],
                    "minimum_order_quantity": product["moq"]},
        "availability": {"available": is_available(product), "enough_stock": quantity <= product["stock"],
                         "meets_minimum_quantity": quantity >= product["moq"]},
    }


def cart_json(cart, base):
    items = [line_json(line, pid, base) for pid, line in cart["items"].items()]
    return {"id": cart["id"], "item_count": sum(item["quantity"] for item in items),
            "unique_item_count": len(items), "currency": CURRENCY,
            "subtotal": money(sum(item["line_total"] for item in items)), "items": items,
            "created_at": cart["created_at"], "updated_at": cart["updated_at"]}


def cart_product_json(product, base):
    return {"id": product["id"], "name": product["name"], "price": product["price"],
            "currency": product["currency"], "stock_available": product["stock"],
            "minimum_order_quantity": product["moq"], "status": product["status"],
            "image": image_url(base, product)}


def order_json(order, replay):
    return {"order_id": order["id"], "reference": order["reference"],
            "payment_reference": order["payment_reference"], "subtotal": order["subtotal"],
            "delivery_fee": order["delivery_fee"], "total": order["total"], "currency": order["currency"],
            "payment_amount": order["amount_kobo"], "payment_amount_naira": order["total"],
            "status": order["status"], "payment_init_url": order["payment_init_url"],
            "items": [dict(item) for item in order["items"]], "delivery": dict(order["delivery"]),
            "created_at": order["created_at"], "idempotent_replay": replay}


def ok(message, data=None, status=200):
    return status, {"success": True, "message": message, "data": data}


# ---------------------------------------------------------------- catalogue and cart

def get_products(req):
    page, limit = page_args(req.query, 20)
    active = [p for p in sorted(PRODUCTS.values(), key=lambda p: -p["id"]) if p["status"] == "active"]
    chunk, total, pages = paginate(active, page, limit)
    return ok(f"{total} products found." if total else "No products are available right now.", {
        "products": [product_json(p, req.base) for p in chunk],
        "pagination": {"page": page, "limit": limit, "total": total, "total_pages": pages,
                       "has_next": page < pages, "has_previous": page > 1}})


def get_cart(req):
    cart = cart_for(req.user["id"])
    return ok("Cart retrieved successfully.", {"cart_id": cart["id"], "cart": cart_json(cart, req.base)})


def checked_quantity(product, quantity):
    """Refuses a quantity the product cannot supply, saying why."""
    if quantity is None or quantity < 1:
        raise ApiError(422, "Quantity must be at least 1.")
    if product["status"] != "active" or product["stock"] <= 0:
        raise ApiError(409, f"{product['name']} is out of stock.")
    if quantity > product["stock"]:
        raise ApiError(409, f"Only {product['stock']} units of {product['name']} are available.")
    if quantity < product["moq"]:
        raise ApiError(422, f"The minimum order for {product['name']} is {product['moq']} units.")
    return quantity


def cart_change(req, action):
    """add.php adds to a line, update.php sets its quantity, remove.php drops it."""
    cart = cart_for(req.user["id"])
    product = PRODUCTS.get(to_int(req.json.get("product_id")))
    if product is None:
        raise ApiError(404, "Product not found.")
    pid, line, removed = product["id"], cart["items"].get(product["id"]), None
    if line is None and action != "added":
        raise ApiError(404, f"{product['name']} is not in your cart.")
    if action == "removed":
        removed = {"product_id": pid, "quantity": cart["items"].pop(pid)["quantity"]}
        message = f"{product['name']} removed from cart."
    else:
        quantity = to_int(req.json.get("quantity"), 1 if action == "added" else None)
        if quantity is None or quantity < 1:
            raise ApiError(422, "Quantity must be at least 1.")
        if action == "added" and line:
            quantity += line["quantity"]
        checked_quantity(product, quantity)
        line = line or cart["items"].setdefault(pid, {"id": next_id("cart_item"), "created_at": now()})
        line.update(quantity=quantity, updated_at=now())
        message = f"{product['name']} added to cart." if action == "added" else "Cart updated."
    cart["updated_at"] = now()
    return ok(message, {"cart_id": cart["id"], "action": action,
                        "item": item_json(line, pid) if not removed else None,
                        "product": cart_product_json(product, req.base), "cart": cart_json(cart, req.base),
                        "removed": removed})


# ---------------------------------------------------------------- auth

def public_user(user):
    return {"id": user["id"], "name": user["name"], "email": user["email"], "phone": user["phone"],
            "business_name": user["business_name"], "role": user["role"],
            "logistics_approved": user["logistics_approved"], "verification_status": user["verification_status"]}


def register(req):
    body = req.json
    name, address, phone = text(body.get("name")), text(body.get("email")).lower(), text(body.get("phone"))
    password, role = str(body.get("password") or ""), text(body.get("role") or "buyer").lower()
    for value, label in ((name, "Name"), (address, "Email"), (phone, "Phone number")):
        if not value:
            raise ApiError(200, f"{label} is required.")
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", address):
        raise ApiError(200, "Please enter a valid email address.")
    if any(user["email"] == address for user in USERS.values()):
        raise ApiError(200, "An account with this email already exists.")
    if len(password) < 6:
        raise ApiError(200, "Password must be at least 6 characters.")
    if password != str(body.get("confirm_password") or ""):
        raise ApiError(200, "Password confirmation does not match.")
    if str(body.get("terms")).lower() not in ("true", "1", "yes", "on"):
        raise ApiError(200, "You must accept the terms and conditions.")
    if role not in ("buyer", "seller"):
        raise ApiError(200, "Role must be buyer or seller.")
    user = add_user(name, address, phone, password, role)
    message = "Registration successful. You can now log in."
    registered = {key: user[key] for key in ("id", "name", "email", "phone", "role")}
    return ok(message, {"message": message, "user": registered}, 201)


def login(req):
    address, password = text(req.json.get("email")).lower(), str(req.json.get("password") or "")
    if not address or not password:
        raise ApiError(200, "Email and password are required.")
    user = next((u for u in USERS.values() if u["email"] == address), None)
    if user is None or not hmac.compare_digest(user["password"].encode(), password.encode()):
        raise ApiError(200, "Invalid email or password.")
    token, expires = secrets.token_hex(32), datetime.now(timezone.utc) + timedelta(seconds=TOKEN_LIFETIME)
    TOKENS[token] = (user["id"], expires)
    return ok("Login successful.", {"access_token": token, "token_type": "Bearer",
                                    "expires_at": expires.strftime("%Y-%m-%d %H:%M:%S"),
                                    "expires_in": TOKEN_LIFETIME, "user": public_user(user)})


# ---------------------------------------------------------------- checkout and payment

def create_checkout(req):
    body, user = req.json, req.user
    key = text(body.get("idempotency_key"))
    if key and (user["id"], key) in IDEMPOTENCY:
        order = ORDERS[IDEMPOTENCY[(user["id"], key)]]
        return ok("Order already created for this checkout.", order_json(order, True))
    delivery = {field: text(body.get(field)) for field in ("delivery_name", "delivery_phone", "delivery_address",
                                                          "delivery_city", "delivery_state", "delivery_note")}
    for field in ("delivery_name", "delivery_phone", "delivery_address", "delivery_city", "delivery_state"):
        if not delivery[field]:
            raise checkout_error(f"{field.replace('_', ' ').capitalize()} is required.")
    if text(body.get("currency") or CURRENCY).upper() != CURRENCY:
        raise checkout_error("Only NGN payments are supported.")
    cart = cart_for(user["id"])
    if not cart["items"]:
        raise checkout_error("Your cart is empty.")
    items = []
    for pid, line in cart["items"].items():
        product = PRODUCTS[pid]
        try:
            checked_quantity(product, line["quantity"])
        except ApiError as refusal:
            raise checkout_error(refusal.message)
        items.append({"product_id": pid, "name": product["name"], "quantity": line["quantity"],
                      "price": product["price"], "total": money(product["price"] * line["quantity"])})
    oid = next_id("order")
    subtotal = money(sum(item["total"] for item in items))
    total = money(subtotal + DELIVERY_FEE)
    ORDERS[oid] = {"id": oid, "user_id": user["id"], "reference": f"MMV-{oid:06d}",
                   "payment_reference": f"MMVPAY-{oid:06d}-{secrets.token_hex(4).upper()}",
                   "subtotal": subtotal, "delivery_fee": DELIVERY_FEE, "total": total, "currency": CURRENCY,
                   "amount_kobo": int(round(total * 100)), "status": "pending", "items": items,
                   "delivery": delivery, "created_at": now(), "access_code": None, "paid": False,
                   "transaction_id": None, "verified": False,
                   "payment_init_url": req.base + "api/checkout/paystack_init.php"}
    if key:
        IDEMPOTENCY[(user["id"], key)] = oid
    return ok("Order created. Proceed to payment.", order_json(ORDERS[oid], False), 201)


def checkout_error(message):
    # 200 on purpose: CheckoutViewModel only reads success/error.message from a 2xx body.
    return ApiError(200, message, {"error": {"message": message}})


def own_order(req):
    order = ORDERS.get(to_int(req.json.get("order_id")))
    if order is None or order["user_id"] != req.user["id"]:
        raise ApiError(404, "Order not found.")
    return order


def paystack_init(req):
    order = own_order(req)
    if order["status"] != "pending":
        raise ApiError(409, f"Order {order['reference']} is already {order['status']}.")
    order["access_code"] = order["access_code"] or secrets.token_hex(8)
    return ok("Payment initialized.", {
        "order_id": order["id"], "order_reference": order["reference"],
        "payment_reference": order["payment_reference"],
        "authorization_url": f"https://checkout.paystack.com/{order['access_code']}",
        "access_code": order["access_code"], "amount": order["amount_kobo"], "amount_major": order["total"],
        "currency": order["currency"], "status": order["status"]})


def paystack_pay(req):
    """The customer pays on Paystack's page, which knows the payment by its reference or access code."""
    reference, code = text(req.json.get("reference")), text(req.json.get("access_code"))
    order = next((o for o in ORDERS.values()
                  if (reference and o["payment_reference"] == reference) or (code and o["access_code"] == code)), None)
    if order is None:
        raise ApiError(404, "Unknown payment reference.")
    if order["access_code"] is None:
        raise ApiError(409, "Payment has not been initialized for this reference.")
    if not order["paid"]:
        order["paid"], order["transaction_id"] = True, str(4_000_000_000 + order["id"])
    return ok("Payment completed on Paystack.", {"reference": reference, "status": "success",
                                                  "transaction_id": order["transaction_id"]})


def finalize(order):
    """First successful verify: the order's items leave the cart and the stock."""
    cart = cart_for(order["user_id"])
    result = {"attempted": True, "linked_items": len(order["items"]), "finalized": 0, "pending": 0,
              "missing_cart_items": 0, "partial_quantity": 0, "errors": []}
    for item in order["items"]:
        product = PRODUCTS[item["product_id"]]
        if item["quantity"] > product["stock"]:
            result["errors"].append(f"Only {product['stock']} units of {product['name']} were left in stock.")
        product["stock"], product["updated_at"] = max(0, product["stock"] - item["quantity"]), now()
        line = cart["items"].get(item["product_id"])
        if line is None:
            result["missing_cart_items"] += 1
        elif line["quantity"] > item["quantity"]:
            line["quantity"] -= item["quantity"]
            result["partial_quantity"] += 1
        else:
            del cart["items"][item["product_id"]]
            result["finalized"] += 1
    cart["updated_at"] = now()
    order["status"], order["verified"], order["cart_finalization"] = "paid", True, result


def verify_payment(req):
    order = own_order(req)
    reference = text(req.json.get("reference"))
    if reference != order["payment_reference"]:
        raise ApiError(422, "The payment reference does not match this order.")
    already_paid = order["verified"]
    if order["paid"] and not already_paid:
        finalize(order)
    paid = order["paid"]
    data = {"order_id": order["id"], "order_reference": order["reference"],
            "payment_reference": order["payment_reference"], "paystack_transaction_id": order["transaction_id"],
            "amount": order["amount_kobo"], "amount_major": order["total"], "currency": order["currency"],
            "payment_status": "success" if paid else "pending", "order_status": order["status"],
            "already_paid": already_paid,
            "financial_processing": {"status": "processed" if paid else "not_started", "processed": paid,
                                     "message": "Payment recorded for the order." if paid else "Awaiting payment."},
            "cart_finalization": order.get("cart_finalization") or {"attempted": False, "errors": []}}
    if not paid:
        return ok("Payment has not been completed yet.", data)
    return ok("Payment already verified." if already_paid else "Payment verified successfully.", data)


# ---------------------------------------------------------------- seller

def require_seller(req):
    if req.user["role"] != "seller":
        raise ApiError(403, "Only seller accounts can manage products.")


def get_categories(req):
    active = [dict(c) for c in CATEGORIES.values() if c["status"] == "active"]
    return ok("Categories retrieved successfully.", {"categories": active, "total": len(active)})


def my_products(req):
    require_seller(req)
    page, limit = page_args(req.query, 50)
    own = sorted((p for p in PRODUCTS.values() if p["seller_id"] == req.user["id"]), key=lambda p: -p["id"])
    chunk, total, pages = paginate(own, page, limit)
    user = req.user
    return ok("Products retrieved successfully.", {
        "products": [seller_product_json(p, req.base) for p in chunk],
        "pagination": {"page": page, "limit": limit, "total": total, "pages": pages, "current_page": page,
                       "per_page": limit, "total_pages": pages},
        "owner": {"id": user["id"], "name": user["business_name"] or user["name"], "owner_name": user["name"],
                  "business_name": user["business_name"], "role": user["role"],
                  "verified": user["verification_status"] == "verified"}})


def product_fields(fields, partial, bad):
    """Validates seller product fields; in partial mode absent fields are skipped."""
    out = {}
    if "category_id" in fields and text(fields["category_id"]) or not partial:
        out["category_id"] = to_int(fields.get("category_id"))
        if out["category_id"] not in CATEGORIES:
            raise bad("Please choose a valid category.")
    for key in ("name", "description"):
        if key in fields or not partial:
            out[key] = text(fields.get(key))
            if not out[key]:
                raise bad(f"Product {key} is required.")
    if "price" in fields or not partial:
        out["price"] = to_float(fields.get("price"))
        if out["price"] is None or out["price"] <= 0:
            raise bad("Price must be a number greater than zero.")
    if "quantity" in fields or not partial:
        out["stock"] = to_int(fields.get("quantity"))
        if out["stock"] is None or out["stock"] < (0 if partial else 1):
            raise bad("Quantity must be a whole number greater than zero." if not partial
                      else "Quantity must be a whole number of zero or more.")
    if "minimum_order_quantity" in fields or not partial:
        out["moq"] = to_int(fields.get("minimum_order_quantity") or 1)
        if out["moq"] is None or out["moq"] < 1:
            raise bad("Minimum order quantity must be at least 1.")
    if "unit" in fields:
        out["unit"] = text(fields["unit"]) or None
    if text(fields.get("currency")) and text(fields["currency"]).upper() != CURRENCY:
        raise bad("Only NGN prices are supported.")
    return out


def add_seller_product(req):
    require_seller(req)
    fields, files = req.form()
    images = [f for f in files if f[0] in IMAGE_FIELDS and f[3]]
    values = product_fields(fields, False, lambda message: ApiError(422, message))
    if not images:
        raise ApiError(422, "At least one product image is required.")
    paths = [store_upload(data, filename, ctype) for _, filename, ctype, data in images]
    product = add_product(req.user["id"], values["category_id"], values["name"], values["description"],
                          values["price"], values["stock"], values.get("unit"), values["moq"], paths)
    return ok("Product added successfully.", {"product": seller_product_json(product, req.base),
                                              "images": [req.base + p for p in paths]}, 201)


def update_seller_product(req):
    require_seller(req)
    fields, files = req.form()
    product = PRODUCTS.get(to_int(fields.get("product_id")))
    if product is None:
        raise ApiError(404, "Product not found.")
    if product["seller_id"] != req.user["id"]:
        raise ApiError(403, "You can only edit your own products.")
    # 200 on purpose: EditSellerProductViewModel only shows the message of a 2xx success=false body.
    values = product_fields(fields, True, lambda message: ApiError(200, message))
    image = next((f for f in files if f[0] == "product_image" and f[3]), None)
    if image:
        product["images"].insert(0, store_upload(image[3], image[1], image[2]))
    product.update(values, updated_at=now())
    return ok("Product updated successfully.", {"product": seller_product_json(product, req.base)})


# ---------------------------------------------------------------- HTTP plumbing

ROUTES = {
    ("GET", "api/products"): (get_products, False),
    ("GET", "api/categories.php"): (get_categories, False),
    ("GET", "api/cart"): (get_cart, True),
    ("POST", "api/cart/add.php"): (lambda req: cart_change(req, "added"), True),
    ("POST", "api/cart/update.php"): (lambda req: cart_change(req, "updated"), True),
    ("POST", "api/cart/remove.php"): (lambda req: cart_change(req, "removed"), True),
    ("POST", "api/auth/register.php"): (register, False),
    ("POST", "api/auth/login.php"): (login, False),
    ("POST", "api/checkout/create.php"): (create_checkout, True),
    ("POST", "api/checkout/paystack_init.php"): (paystack_init, True),
    ("POST", "api/checkout/verify.php"): (verify_payment, True),
    ("POST", "paystack/pay"): (paystack_pay, False),
    ("GET", "api/seller/my-products.php"): (my_products, True),
    ("POST", "api/seller/add_product.php"): (add_seller_product, True),
    ("POST", "api/seller/update-product.php"): (update_seller_product, True),
}


class Handler(BaseHTTPRequestHandler):
    server_version = "MarketplaceStandIn/1.0"

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = url.path.strip("/")
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        self.base = f"http://{self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port}/"
        self.raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if method == "GET" and path.startswith("uploads/"):
            return self.send_upload(path[len("uploads/"):])
        route = ROUTES.get((method, path))
        try:
            if route is None:
                known = any(p == path for _, p in ROUTES)
                raise ApiError(405 if known else 404, "Method not allowed." if known else "Endpoint not found.")
            handler, needs_auth = route
            with LOCK:
                self.user = self.authenticate() if needs_auth else None
                status, payload = handler(self)
        except ApiError as refusal:
            status, payload = refusal.status, {"success": False, "message": refusal.message, **refusal.extra}
        self.send_json(status, payload)

    def authenticate(self):
        match = re.match(r"Bearer\s+(\S+)", self.headers.get("Authorization") or "", re.I)
        entry = TOKENS.get(match.group(1)) if match else None
        if entry is None or entry[1] < datetime.now(timezone.utc):
            raise ApiError(401, "Authentication required. Please log in.")
        return USERS[entry[0]]

    @property
    def is_multipart(self):
        return (self.headers.get("Content-Type") or "").lower().startswith("multipart/form-data")

    @property
    def json(self):
        if not self.raw.strip():
            return {}
        try:
            body = json.loads(self.raw)
        except ValueError:
            raise ApiError(400, "Request body must be valid JSON.")
        if not isinstance(body, dict):
            raise ApiError(400, "Request body must be a JSON object.")
        return body

    def form(self):
        if not self.is_multipart:
            raise ApiError(400, "Expected a multipart/form-data body.")
        return parse_multipart(self.headers["Content-Type"], self.raw)

    def send_upload(self, name):
        with LOCK:
            stored = UPLOADS.get(name)
        if stored is None:
            return self.send_json(404, {"success": False, "message": "File not found."})
        self.send_body(200, stored[1], stored[0])

    def send_json(self, status, payload):
        self.send_body(status, "application/json; charset=utf-8", json.dumps(payload).encode())

    def send_body(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Marketplace API stand-in for Mimevo")
    parser.add_argument("--port", type=int, default=8080)
    port = parser.parse_args().port
    seed()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"marketplace stand-in listening on http://127.0.0.1:{server.server_port}/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
