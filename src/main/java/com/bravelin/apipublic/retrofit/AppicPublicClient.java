/*
 * Declares the Retrofit endpoints of the public shop API: reading and deleting shopping carts,
 * adding and removing cart discounts, creating and reading orders, creating and deleting shop
 * reservations, and listing a cart's payment methods. Each method returns a Call that has not been
 * executed, and the caller runs it with execute or enqueue. Every path starts with a slash, so
 * Retrofit resolves it from the host root of the base URL rather than appending it to the base
 * URL's own path.
 */
package com.bravelin.apipublic.retrofit;

import com.bravelin.apipublic.contracts.AddOrderRequest;
import com.bravelin.apipublic.contracts.DiscountAddRequest;
import com.bravelin.apipublic.contracts.PaymentMethodsResponse;
import com.bravelin.apipublic.contracts.ReservationRequest;
import com.bravelin.apipublic.contracts.ReservationResponse;
import com.bravelin.apipublic.data.Order;
import com.bravelin.apipublic.data.ShoppingCart;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AppicPublicClient
{
    /**
     * Retrofit leaves out the payment_method_name query parameter when the argument is null.
     */
    @GET("/public-api/v1.0/shopping-carts/{cart}")
    Call<ShoppingCart> cartGet(@Path("cart")String cart,
                               @Query("payment_method_name")String paymentMethodName);

    /**
     * The reply comes back unparsed as a ResponseBody.
     */
    @DELETE("/public-api/v1.0/shopping-carts/{cart}")
    Call<ResponseBody> cartDelete(@Path("cart")String cartId);

    @POST("/public-api/v1.0/shopping-carts/{cart}/discounts")
    Call<ReservationResponse> discountsAdd(@Path("cart")String cartId, @Body DiscountAddRequest bodyObject);

    @DELETE("/public-api/v1.0/shopping-carts/{cart}/discounts/{code}")
    Call<ReservationResponse> discountsDelete(@Path("cart")String cartId, @Path("code")String discountCode);

    @POST("/public-api/v1.0/orders")
    Call<Order> orderAdd(@Body AddOrderRequest bodyObject);

    @GET("/public-api/v1.0/orders/{order}")
    Call<Order> orderGet(@Path("order")String orderKey);

    @POST("/public-api/v1.0/shops/{shop}/reservations")
    Call<ReservationResponse> reservationAdd(@Path("shop")String shopId, @Body ReservationRequest bodyObject);

    @DELETE("/public-api/v1.0/reservations/{reservation}")
    Call<ReservationResponse> reservationDelete(@Path("reservation")String reservationKey);

    @GET("/public-api/v1.0/shopping-carts/{cart}/payment-methods")
    Call<PaymentMethodsResponse> paymentMethodsGet(@Path("cart")String cart);
}
